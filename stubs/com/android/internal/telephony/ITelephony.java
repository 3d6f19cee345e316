/*
 * Stand-in for the device's hidden telephony interface (com.android.internal.telephony.ITelephony):
 * declares only the endCall() that comm.util.TelephonyUtil calls on the object it gets by reflection
 * from TelephonyManager.getITelephony(). Compile-time only: the SDK 35 jar's ITelephony has no endCall.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

	boolean endCall() throws RemoteException;
}
