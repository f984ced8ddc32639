/*
 * Wraps a native point-of-interest manager behind a pointer and forwards every call through the
 * AS_velroraWorldClientJNI bridge. Results come back as raw pointers, booleans or integer codes.
 * The integer codes become enums, and nonzero pointers become fresh wrappers. The object is also
 * registered as a callback target, so native code can call back into Java overrides. The wrapper
 * owns its native object only while swigCMemOwn is set, and delete() frees it at most once.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.ByteBuffer;
import com.velrora.unifeye.ndk.IUnifeyeMobile;
import com.velrora.unifeye.ndk.IUnifeyeMobileAndroid;
import com.velrora.unifeye.ndk.IUnifeyeMobileCallback;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.Vector2d;
import com.velrora.unifeye.ndk.Vector3d;

public class VelroraWorldPOIManager extends IUnifeyeMobileCallback {
  /**
   * Address of the native manager; zero once deleted or when wrapping nothing.
   */
  private long swigCPtr;

  /**
   * Adopts an existing native object; the superclass gets the pointer converted to its base type,
   * so both layers refer to the same native instance.
   */
  public VelroraWorldPOIManager(long cPtr, boolean cMemoryOwn) {
    super(AS_velroraWorldClientJNI.VelroraWorldPOIManager_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  /**
   * Yields 0 for null so callers can pass a missing manager to native code.
   */
  public static long getCPtr(VelroraWorldPOIManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so concurrent calls, or a call racing finalize(), cannot free the native object
   * twice. Clearing the flag before freeing and zeroing the pointer afterwards make repeated calls
   * do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      // A non-owning wrapper only forgets the pointer and leaves the native object alive.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AS_velroraWorldClientJNI.delete_VelroraWorldPOIManager(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Runs even when this layer had nothing to free, so the base class drops its own pointer too.
    super.delete();
  }

  /**
   * Clears ownership first, so the delete() that follows detaches the wrapper without freeing
   * native memory.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Informs the native side as well as clearing the flag, so native code becomes responsible for
   * the object's lifetime.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_change_ownership(this, swigCPtr, true);
  }

  /**
   * Creates a native manager that this wrapper owns. Each Java argument travels alongside its
   * pointer, which keeps it reachable during the native call.
   */
  public VelroraWorldPOIManager(IUnifeyeMobile unifeye, IVelroraWorldPOIManagerDelegate delegate, Vector2d screenSize) {
    this(AS_velroraWorldClientJNI.new_VelroraWorldPOIManager(IUnifeyeMobile.getCPtr(unifeye), unifeye, IVelroraWorldPOIManagerDelegate.getCPtr(delegate), delegate, Vector2d.getCPtr(screenSize), screenSize), true);
    // Must follow this(...), which sets swigCPtr, so native code can route callbacks to this Java
    // object and any overriding methods.
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public static IUnifeyeMobileAndroid createMobileSDK(Object activity) {
    long cPtr = AS_velroraWorldClientJNI.VelroraWorldPOIManager_createMobileSDK(activity);
    // A zero pointer means creation failed and gives null; otherwise the caller owns the returned
    // SDK object.
    return (cPtr == 0) ? null : new IUnifeyeMobileAndroid(cPtr, true);
  }

  public ASAddPOIResult addPOI(VelroraWorldPOI poi) {
    // The native result is an integer code, mapped to its ASAddPOIResult constant by swigToEnum.
    return ASAddPOIResult.swigToEnum(AS_velroraWorldClientJNI.VelroraWorldPOIManager_addPOI(swigCPtr, this, VelroraWorldPOI.getCPtr(poi), poi));
  }

  public boolean removePOI(VelroraWorldPOI poi) {
    return AS_velroraWorldClientJNI.VelroraWorldPOIManager_removePOI(swigCPtr, this, VelroraWorldPOI.getCPtr(poi), poi);
  }

  public void removeAllPOIs() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_removeAllPOIs(swigCPtr, this);
  }

  public VelroraWorldPOI getPOIForID(String poid) {
    long cPtr = AS_velroraWorldClientJNI.VelroraWorldPOIManager_getPOIForID(swigCPtr, this, poid);
    // The returned wrapper does not own the POI: deleting it never frees the native POI, and an
    // unknown ID gives null.
    return (cPtr == 0) ? null : new VelroraWorldPOI(cPtr, false);
  }

  public void onUnifeyeGeometryClicked(IUnifeyeMobileGeometry theGeometry) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_onUnifeyeGeometryClicked(swigCPtr, this, IUnifeyeMobileGeometry.getCPtr(theGeometry), theGeometry);
  }

  public void onUnifeyeRendered() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_onUnifeyeRendered(swigCPtr, this);
  }

  public void onAddingPOIsComplete() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_onAddingPOIsComplete(swigCPtr, this);
  }

  public void onDetailViewClose() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_onDetailViewClose(swigCPtr, this);
  }

  public void onWebViewClose(String url) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_onWebViewClose(swigCPtr, this, url);
  }

  public void onMovieViewClose(String movieURL) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_onMovieViewClose(swigCPtr, this, movieURL);
  }

  public boolean loadPOIIntoUnifeye(String poid) {
    return AS_velroraWorldClientJNI.VelroraWorldPOIManager_loadPOIIntoUnifeye(swigCPtr, this, poid);
  }

  public void setLocalFileForURL(String url, String localFile) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_setLocalFileForURL(swigCPtr, this, url, localFile);
  }

  public void setCurrentLLA(LLACoordinate newPosition) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_setCurrentLLA(swigCPtr, this, LLACoordinate.getCPtr(newPosition), newPosition);
  }

  public void setCurrentCompassValue(float angle, float additionalAngle) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_setCurrentCompassValue(swigCPtr, this, angle, additionalAngle);
  }

  public void setCurrentOrientation(Vector3d newOrientation) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_setCurrentOrientation(swigCPtr, this, Vector3d.getCPtr(newOrientation), newOrientation);
  }

  public void setDistanceLimit(float distanceLimit) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_setDistanceLimit(swigCPtr, this, distanceLimit);
  }

  public void stopAllMovieTextures() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_stopAllMovieTextures(swigCPtr, this);
  }

  public VelroraWorldPOI getVelroraWorldPOIForUnifeyeGeometry(IUnifeyeMobileGeometry theGeometry) {
    long cPtr = AS_velroraWorldClientJNI.VelroraWorldPOIManager_getVelroraWorldPOIForUnifeyeGeometry(swigCPtr, this, IUnifeyeMobileGeometry.getCPtr(theGeometry), theGeometry);
    // Same non-owning lookup as getPOIForID; a geometry with no matching POI gives null.
    return (cPtr == 0) ? null : new VelroraWorldPOI(cPtr, false);
  }

  public boolean setTrackingData(String pathToTrackingConfiguration) {
    return AS_velroraWorldClientJNI.VelroraWorldPOIManager_setTrackingData(swigCPtr, this, pathToTrackingConfiguration);
  }

  public void resetTracking() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_resetTracking(swigCPtr, this);
  }

  public ASTrackingMode getTrackingMode() {
    // Converts the native integer mode into its ASTrackingMode constant.
    return ASTrackingMode.swigToEnum(AS_velroraWorldClientJNI.VelroraWorldPOIManager_getTrackingMode(swigCPtr, this));
  }

  public void sendChannelsVisualSearchRequest(ByteBuffer image, String codeType, String codeValue) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_sendChannelsVisualSearchRequest(swigCPtr, this, ByteBuffer.getCPtr(image), image, codeType, codeValue);
  }

  public void updateBillboardTextures() {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_updateBillboardTextures(swigCPtr, this);
  }

  public void processCode(String codeType, String codeValue) {
    AS_velroraWorldClientJNI.VelroraWorldPOIManager_processCode(swigCPtr, this, codeType, codeValue);
  }

  public void onMovieEnd(IUnifeyeMobileGeometry geometry, String movieName) {
    // On a plain instance, the normal entry is used. For a subclass, the explicit entry runs this
    // class's native implementation directly, so an override calling super.onMovieEnd does not
    // dispatch back into itself.
    if (getClass() == VelroraWorldPOIManager.class) AS_velroraWorldClientJNI.VelroraWorldPOIManager_onMovieEnd(swigCPtr, this, IUnifeyeMobileGeometry.getCPtr(geometry), geometry, movieName); else AS_velroraWorldClientJNI.VelroraWorldPOIManager_onMovieEndSwigExplicitVelroraWorldPOIManager(swigCPtr, this, IUnifeyeMobileGeometry.getCPtr(geometry), geometry, movieName);
  }

  public float getMaximumPoiDistance() {
    return AS_velroraWorldClientJNI.VelroraWorldPOIManager_getMaximumPoiDistance(swigCPtr, this);
  }

}
