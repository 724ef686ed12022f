/*
 * Base for adapters whose data set loads separately: subclasses signal the start and the end of a
 * load through two listener interfaces. The two protected invokeCallback overloads pass each event
 * on, and a null listener means the event is dropped. The finish event carries whether the load
 * succeeded.
 */
package nz.org.minolin.quake.adapter;

import android.widget.BaseAdapter;

/**
 * 数据加载适配器
 */
public abstract class DataLoadingAdapter extends BaseAdapter {

    private static final String TAG = DataLoadingAdapter.class.getSimpleName();

    // 数据源加载前触发的动作
    public interface OnDataSetStartLoadingCallback {
        void onStart();
    }

    // 数据源加载结束后触发的动作
    public interface OnDataSetFinishLoadingCallback {
        void onFinish(boolean success);
    }

    /**
     * 触发数据源加载前的动作
     * @param callback OnDataSetStartLoadingCallback
     */
    protected void invokeCallback(final OnDataSetStartLoadingCallback callback){
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * 触发数据源加载结束后的动作
     * @param callback OnDataSetFinishLoadingCallback
     * @param result 结果
     */
    protected void invokeCallback(final OnDataSetFinishLoadingCallback callback,boolean result){
        if (callback != null) {
            callback.onFinish(result);
        }
    }

}
