// Stand-in for Google Play services Maps (not the real SDK): keeps markers, circles, tile overlays, camera and listeners in memory and draws markers as dots with their titles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.internal.MapObjectHost;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    // Size used for projections before the view has been laid out.
    private static final int DEFAULT_SIZE = 512;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapSurface surface;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    /**
     * The surface never reads these switches, so rotate and tilt stay unavailable whatever is set;
     * the real map applies each setting.
     */
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float maxZoomPreference = MAX_ZOOM;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;

    private Marker infoWindowMarker;
    private View infoWindowView;

    private final MapObjectHost host = new MapObjectHost() {
        @Override
        public void removeObject(Object object) {
            if (object == infoWindowMarker) {
                hideInfoWindow(infoWindowMarker);
            }
            markers.remove(object);
            circles.remove(object);
            surface.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) {
                return;
            }
            hideInfoWindow(infoWindowMarker);
            View view = null;
            // The real map renders the adapter's view as a still image and wraps what
            // getInfoContents returns in its default frame; here the returned view is added to the
            // surface live and unframed.
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (view == null && marker.getTitle() != null) {
                // Default window: the title, and the snippet below it when there is one.
                TextView text = new TextView(surface.getContext());
                text.setBackgroundColor(Color.WHITE);
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle()
                        : marker.getTitle() + "\n" + marker.getSnippet());
                view = text;
            }
            if (view == null) {
                return;
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            infoWindowMarker = marker;
            infoWindowView = view;
            surface.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker != null && marker == infoWindowMarker) {
                surface.removeView(infoWindowView);
                infoWindowMarker = null;
                infoWindowView = null;
            }
        }

        @Override
        public void redraw() {
            surface.invalidate();
        }
    };

    GoogleMap(Context context) {
        surface = new MapSurface(context);
    }

    View getView() {
        return surface;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, host);
        circles.add(circle);
        surface.invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // The overlay is only stored: no tiles are fetched from its provider or drawn, unlike the
        // real map, which renders them over the base map.
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        host.hideInfoWindow(infoWindowMarker);
        markers.clear();
        circles.clear();
        tileOverlays.clear();
        surface.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    public void animateCamera(CameraUpdate update) {
        // No animation: the camera jumps to the end position.
        applyCameraUpdate(update);
    }

    public void setMapType(int type) {
        mapType = type;
        surface.invalidate();
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (cameraPosition.zoom > this.maxZoomPreference) {
            setCamera(cameraPosition.target, this.maxZoomPreference);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    private int width() {
        return surface.getWidth() > 0 ? surface.getWidth() : DEFAULT_SIZE;
    }

    private int height() {
        return surface.getHeight() > 0 ? surface.getHeight() : DEFAULT_SIZE;
    }

    private void applyCameraUpdate(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds bounds = update.bounds;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            int w = Math.max(1, width() - 2 * update.padding);
            int h = Math.max(1, height() - 2 * update.padding);
            double fit = Math.min(lngSpan > 0 ? w * 360.0 / (256.0 * lngSpan) : Double.MAX_VALUE,
                    latSpan > 0 ? h * 360.0 / (256.0 * latSpan) : Double.MAX_VALUE);
            float zoom = (float) (Math.log(fit) / Math.log(2.0));
            setCamera(bounds.getCenter(), zoom);
        } else {
            setCamera(update.target, Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom);
        }
    }

    private void setCamera(LatLng target, float zoom) {
        float clamped = Math.max(MIN_ZOOM, Math.min(maxZoomPreference, zoom));
        // Tilt and bearing are reset to 0 on every move here, whereas the real camera keeps them
        // when only the target or zoom changes.
        cameraPosition = new CameraPosition(target, clamped, 0, 0);
        surface.requestLayout();
        surface.invalidate();
        // Like the real map, camera listeners hear about the move after the call returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
            }
        });
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        float touchRadius = 24 * surface.getResources().getDisplayMetrics().density;
        List<Marker> drawOrder = sortedMarkers();
        // The top-most marker (drawn last) wins.
        for (int i = drawOrder.size() - 1; i >= 0; i--) {
            Marker marker = drawOrder.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= touchRadius) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        host.hideInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private void onLongPress(float x, float y) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(
                    getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private List<Marker> sortedMarkers() {
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return sorted;
    }

    /** The map's view: plain dots for markers with their titles, outlines for circles. */
    private final class MapSurface extends FrameLayout {
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestures;
        private final ScaleGestureDetector scaleGestures;

        MapSurface(Context context) {
            super(context);
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(12 * density);
            // Only tap, long press, drag and pinch are handled; the real map also zooms on double
            // tap and rotates or tilts with two-finger gestures.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    GoogleMap.this.onLongPress(e.getX(), e.getY());
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    Point centre = new Point((int) (width() / 2f + dx), (int) (height() / 2f + dy));
                    moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(centre)));
                    return true;
                }
            });
            scaleGestures = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float zoom = cameraPosition.zoom
                                    + (float) (Math.log(detector.getScaleFactor()) / Math.log(2.0));
                            moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoom));
                            return true;
                        }
                    });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleGestures.onTouchEvent(event);
            return gestures.onTouchEvent(event) || super.onTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (infoWindowView != null && infoWindowMarker != null) {
                // The info window sits centred above its marker.
                Point p = getProjection().toScreenLocation(infoWindowMarker.getPosition());
                int w = infoWindowView.getMeasuredWidth();
                int h = infoWindowView.getMeasuredHeight();
                int x = p.x - w / 2;
                int y = p.y - h - (int) (8 * getResources().getDisplayMetrics().density);
                infoWindowView.layout(x, y, x + w, y + h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A flat colour stands in for map tiles: MAP_TYPE_NONE gives grey and every other type
            // the same blue, where the real map draws roads, terrain or imagery according to the
            // type.
            canvas.drawColor(mapType == MAP_TYPE_NONE ? Color.rgb(0xee, 0xee, 0xee) : Color.rgb(0xcd, 0xe6, 0xf5));
            Projection projection = getProjection();
            float density = getResources().getDisplayMetrics().density;

            List<Circle> circleOrder = new ArrayList<>(circles);
            Collections.sort(circleOrder, new Comparator<Circle>() {
                @Override
                public int compare(Circle a, Circle b) {
                    return Float.compare(a.getZIndex(), b.getZIndex());
                }
            });
            for (Circle circle : circleOrder) {
                if (circle.getCenter() == null) {
                    continue;
                }
                Point c = projection.toScreenLocation(circle.getCenter());
                // About 111 km per degree of latitude.
                float r = (float) (circle.getRadius() / 111320.0 * projection.pixelsPerDegree());
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(circle.getFillColor());
                canvas.drawCircle(c.x, c.y, r, circlePaint);
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(circle.getStrokeWidth());
                circlePaint.setColor(circle.getStrokeColor());
                canvas.drawCircle(c.x, c.y, r, circlePaint);
            }

            for (Marker marker : sortedMarkers()) {
                Point p = projection.toScreenLocation(marker.getPosition());
                // Each marker is drawn as a red 5 dp dot whatever its icon, where the real map
                // draws the marker's bitmap, or a default pin when none is set.
                dotPaint.setColor(Color.RED);
                dotPaint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, marker.getAlpha()))));
                canvas.drawCircle(p.x, p.y, 5 * density, dotPaint);
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), p.x + 8 * density, p.y + 4 * density, textPaint);
                }
            }
        }
    }
}
