// Stand-in for Google Play services Maps (not the real SDK): the unchecked wrapper for a failed call to the map service.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
