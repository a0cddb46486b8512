/*
 * Carries everything an ad overlay needs (listeners, the web view, URLs and display settings)
 * through a Parcel, so it can travel as an Intent extra and be read back by fromIntent. Each
 * convenience constructor fills a fixed subset of fields, hardcodes overlayMode to a value from 1
 * to 5, and leaves the rest null, false or a fixed number. writeToParcel writes every field under
 * a numeric id, sending object references as binders made by ObjectWrapper.wrap. The
 * @SafeParcelable.Constructor takes the same fields back in id order and unwraps each binder to
 * its object. All fields are final, so an instance never changes after construction.
 */
package com.google.android.gms.ads.internal.overlay;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzay;
import com.google.android.gms.ads.internal.util.zzbr;
import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbiu;
import com.google.android.gms.internal.ads.zzbjc;
import com.google.android.gms.internal.ads.zzbop;
import com.google.android.gms.internal.ads.zzbor;
import com.google.android.gms.internal.ads.zzcgv;
import com.google.android.gms.internal.ads.zzcmp;
import com.google.android.gms.internal.ads.zzddn;
import com.google.android.gms.internal.ads.zzdkn;
import com.google.android.gms.internal.ads.zzdxq;
import com.google.android.gms.internal.ads.zzego;
import com.google.android.gms.internal.ads.zzfir;

/**
 * Parcelable overlay settings, read back from an intent extra by {@code fromIntent}.
 */
@SafeParcelable.Class
@SafeParcelable.Reserved
public final class AdOverlayInfoParcel extends AbstractSafeParcelable implements ReflectedParcelable {
  /**
   * Android looks up this public static field, by the exact name CREATOR, to rebuild instances
   * from a Parcel, so it must keep that name and modifier.
   */
  @NonNull public static final Parcelable.Creator<AdOverlayInfoParcel> CREATOR = new zzn();

  /**
   * Written as a nested Parcelable under id 2. Only the config constructor and the rebuilding
   * constructor set it; every other constructor leaves it null.
   */
  @SafeParcelable.Field public final zzc config;

  @SafeParcelable.Field public final com.google.android.gms.ads.internal.client.zza adClickListener;

  @SafeParcelable.Field public final zzo overlayListener;

  @SafeParcelable.Field public final zzcmp webView;

  @SafeParcelable.Field public final zzbop appEventListener;

  @SafeParcelable.Field public final zzbor interstitialListener;

  /**
   * Only the first, second and fourth constructors take this from the caller. The others force it
   * to false.
   */
  @SafeParcelable.Field public final boolean shouldShowWatermark;

  /**
   * Set from the caller only by the second and third constructors (the third may still drop it)
   * and by the rebuilding constructor. Every other path leaves it null.
   */
  @NonNull @SafeParcelable.Field public final String url;

  @NonNull @SafeParcelable.Field public final String overlayUrl;

  @SafeParcelable.Field public final zzz videoController;

  /**
   * Taken from the caller in most constructors. The config constructor fixes it at -1 and the
   * debug-info constructor fixes it at 14.
   */
  @SafeParcelable.Field public final int orientation;

  /**
   * Never taken from the caller except when rebuilding from a Parcel. Each convenience constructor
   * hardcodes it, which is how a reader can tell which set of fields was filled.
   */
  @SafeParcelable.Field public final int overlayMode;

  /**
   * Filled only by the first constructor, from its parameter named url, and by the rebuilding
   * constructor.
   */
  @NonNull @SafeParcelable.Field public final String contentId;

  @SafeParcelable.Field public final zzcgv webViewClient;

  @NonNull @SafeParcelable.Field public final String shareUrl;

  @SafeParcelable.Field public final com.google.android.gms.ads.internal.zzj adInfo;

  @NonNull @SafeParcelable.Field public final String debugInfo;

  @NonNull @SafeParcelable.Field public final String extraInfo;

  @SafeParcelable.Field public final zzego interceptor;

  @SafeParcelable.Field public final zzdxq gestureListener;

  @SafeParcelable.Field public final zzfir touchHandler;

  @SafeParcelable.Field public final zzbr util;

  @NonNull @SafeParcelable.Field public final String packageName;

  @SafeParcelable.Field public final zzddn adViewer;

  @SafeParcelable.Field public final zzdkn adCache;

  /**
   * Builds mode 3 without URLs. The caller's watermark flag, orientation and adCache are kept, and
   * the share, debug and viewer fields stay null.
   */
  public AdOverlayInfoParcel(
          com.google.android.gms.ads.internal.client.zza adClickListener,
          zzo overlayListener,
          zzbop appEventListener,
          zzbor interstitialListener,
          zzz videoController,
          zzcmp webView,
          boolean shouldShowWatermark,
          int orientation,
          String url,
          zzcgv webViewClient,
          zzdkn adCache) {
    this.config = null;
    this.adClickListener = adClickListener;
    this.overlayListener = overlayListener;
    this.webView = webView;
    this.appEventListener = appEventListener;
    this.interstitialListener = interstitialListener;
    this.url = null;
    this.shouldShowWatermark = shouldShowWatermark;
    this.overlayUrl = null;
    this.videoController = videoController;
    this.orientation = orientation;
    this.overlayMode = 3;
    // The argument named url is stored here, not in url. For example, passing "x" leaves url null
    // and gives contentId "x".
    this.contentId = url;
    this.webViewClient = webViewClient;
    this.shareUrl = null;
    this.adInfo = null;
    this.debugInfo = null;
    this.extraInfo = null;
    this.interceptor = null;
    this.gestureListener = null;
    this.touchHandler = null;
    this.util = null;
    this.packageName = null;
    this.adViewer = null;
    this.adCache = adCache;
  }

  /**
   * Also builds mode 3, but stores overlayUrl and url in their own fields and leaves contentId
   * null. Otherwise it keeps the same fields as the constructor above.
   */
  public AdOverlayInfoParcel(
          com.google.android.gms.ads.internal.client.zza adClickListener,
          zzo overlayListener,
          zzbop appEventListener,
          zzbor interstitialListener,
          zzz videoController,
          zzcmp webView,
          boolean shouldShowWatermark,
          int orientation,
          String overlayUrl,
          String url,
          zzcgv webViewClient,
          zzdkn adCache) {
    this.config = null;
    this.adClickListener = adClickListener;
    this.overlayListener = overlayListener;
    this.webView = webView;
    this.appEventListener = appEventListener;
    this.interstitialListener = interstitialListener;
    this.url = url;
    this.shouldShowWatermark = shouldShowWatermark;
    this.overlayUrl = overlayUrl;
    this.videoController = videoController;
    this.orientation = orientation;
    this.overlayMode = 3;
    this.contentId = null;
    this.webViewClient = webViewClient;
    this.shareUrl = null;
    this.adInfo = null;
    this.debugInfo = null;
    this.extraInfo = null;
    this.interceptor = null;
    this.gestureListener = null;
    this.touchHandler = null;
    this.util = null;
    this.packageName = null;
    this.adViewer = null;
    this.adCache = adCache;
  }

  /**
   * Builds mode 1 with share URL, adInfo, packageName and adViewer. The watermark is forced off,
   * the app-event and interstitial listeners are null, and adCache is left null.
   */
  public AdOverlayInfoParcel(
          com.google.android.gms.ads.internal.client.zza adClickListener,
          zzo overlayListener,
          zzz videoController,
          zzcmp webView,
          int orientation,
          zzcgv webViewClient,
          String shareUrl,
          com.google.android.gms.ads.internal.zzj adInfo,
          String url,
          String overlayUrl,
          String packageName,
          zzddn adViewer) {
    this.config = null;
    // The click listener and video controller passed in are not kept.
    this.adClickListener = null;
    this.overlayListener = overlayListener;
    this.webView = webView;
    this.appEventListener = null;
    this.interstitialListener = null;
    this.shouldShowWatermark = false;
    // A flag decides whether both URLs are dropped.
    zzbiu flag = zzbjc.㦾üⱘË㧺Ä㔨cᏟÁⴋæᙯPᇬH㰕Ï㥨u㣚E㩧íⵥõ㨬M㑧ö㗻Ã㨕ÅᗠOᖸI㑸Ç㤾äㄓkᶱw㾸Û;
    // When the flag lookup yields true, url and overlayUrl both become null even if the caller
    // passed them. Otherwise both are copied as given. Because of this, callers cannot rely on the
    // URLs surviving this constructor.
    if ((Boolean) zzay.㡬Bᅲhⱕoᠷú㻒dᅐôᳮªᄢLᾸsᰊÿ㨫ÒṸ㤁㻾ⶐᬣ㟎㚇ᣕᓿቺẾⲡ㳪()
            .㘪ç㽹yᑂÝ㭡Ð㔷üᄱË㣮ÄㆢcᚈÁ㟪æⅾP㰴HỒÏᤆu㻥EᬋíⶱõỚMᡛöⱪÃᆩÅᑱOᕏIⳡÇ(flag)) {
      this.url = null;
      this.overlayUrl = null;
    } else {
      this.url = url;
      this.overlayUrl = overlayUrl;
    }
    this.videoController = null;
    this.orientation = orientation;
    this.overlayMode = 1;
    this.contentId = null;
    this.webViewClient = webViewClient;
    this.shareUrl = shareUrl;
    this.adInfo = adInfo;
    this.debugInfo = null;
    this.extraInfo = null;
    this.interceptor = null;
    this.gestureListener = null;
    this.touchHandler = null;
    this.util = null;
    this.packageName = packageName;
    this.adViewer = adViewer;
    this.adCache = null;
  }

  /**
   * Builds mode 2. No URL, share or debug fields are kept, and only the caller's listeners,
   * watermark flag, orientation and adCache carry through.
   */
  public AdOverlayInfoParcel(
          com.google.android.gms.ads.internal.client.zza adClickListener,
          zzo overlayListener,
          zzz videoController,
          zzcmp webView,
          boolean shouldShowWatermark,
          int orientation,
          zzcgv webViewClient,
          zzdkn adCache) {
    this.config = null;
    this.adClickListener = adClickListener;
    this.overlayListener = overlayListener;
    this.appEventListener = null;
    this.interstitialListener = null;
    this.webView = webView;
    this.url = null;
    this.shouldShowWatermark = shouldShowWatermark;
    this.overlayUrl = null;
    this.videoController = videoController;
    this.orientation = orientation;
    this.overlayMode = 2;
    this.contentId = null;
    this.webViewClient = webViewClient;
    this.shareUrl = null;
    this.adInfo = null;
    this.debugInfo = null;
    this.extraInfo = null;
    this.interceptor = null;
    this.gestureListener = null;
    this.touchHandler = null;
    this.util = null;
    this.packageName = null;
    this.adViewer = null;
    this.adCache = adCache;
  }

  // Rebuilds the parcel; listeners arrive as binders and are unwrapped.
  @SafeParcelable.Constructor
  public AdOverlayInfoParcel(
          zzc config,
          IBinder adClickListener,
          IBinder overlayListener,
          IBinder webView,
          IBinder interstitialListener,
          String url,
          boolean shouldShowWatermark,
          String overlayUrl,
          IBinder videoController,
          int orientation,
          int overlayMode,
          String contentId,
          zzcgv webViewClient,
          String shareUrl,
          com.google.android.gms.ads.internal.zzj adInfo,
          IBinder appEventListener,
          String debugInfo,
          IBinder interceptor,
          IBinder gestureListener,
          IBinder touchHandler,
          IBinder util,
          String extraInfo,
          String packageName,
          IBinder adViewer,
          IBinder adCache) {
    // Parameters follow the ids written by writeToParcel, 2 through 27 with 15 unused, except
    // appEventListener (id 18), which comes after adInfo. A new field has to be added to this
    // constructor and to writeToParcel in step.
    this.config = config;
    this.adClickListener = (com.google.android.gms.ads.internal.client.zza) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(adClickListener));
    this.overlayListener = (zzo) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(overlayListener));
    this.webView = (zzcmp) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(webView));
    this.appEventListener = (zzbop) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(appEventListener));
    this.interstitialListener = (zzbor) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(interstitialListener));
    this.url = url;
    this.shouldShowWatermark = shouldShowWatermark;
    this.overlayUrl = overlayUrl;
    this.videoController = (zzz) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(videoController));
    this.orientation = orientation;
    this.overlayMode = overlayMode;
    this.contentId = contentId;
    // webViewClient and adInfo arrive already rebuilt, because they travel as nested Parcelables
    // rather than binders.
    this.webViewClient = webViewClient;
    this.shareUrl = shareUrl;
    this.adInfo = adInfo;
    this.debugInfo = debugInfo;
    this.extraInfo = extraInfo;
    this.interceptor = (zzego) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(interceptor));
    this.gestureListener = (zzdxq) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(gestureListener));
    this.touchHandler = (zzfir) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(touchHandler));
    this.util = (zzbr) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(util));
    this.packageName = packageName;
    this.adViewer = (zzddn) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(adViewer));
    this.adCache = (zzdkn) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(adCache));
  }

  /**
   * Builds mode 4, the only convenience constructor that stores a config. Orientation is fixed at
   * -1, the watermark is off, and no URLs are kept.
   */
  public AdOverlayInfoParcel(
          zzc config,
          com.google.android.gms.ads.internal.client.zza adClickListener,
          zzo overlayListener,
          zzz videoController,
          zzcgv webViewClient,
          zzcmp webView,
          zzdkn adCache) {
    this.config = config;
    this.adClickListener = adClickListener;
    this.overlayListener = overlayListener;
    this.webView = webView;
    this.appEventListener = null;
    this.interstitialListener = null;
    this.url = null;
    this.shouldShowWatermark = false;
    this.overlayUrl = null;
    this.videoController = videoController;
    this.orientation = -1;
    this.overlayMode = 4;
    this.contentId = null;
    this.webViewClient = webViewClient;
    this.shareUrl = null;
    this.adInfo = null;
    this.debugInfo = null;
    this.extraInfo = null;
    this.interceptor = null;
    this.gestureListener = null;
    this.touchHandler = null;
    this.util = null;
    this.packageName = null;
    this.adViewer = null;
    this.adCache = adCache;
  }

  /**
   * Minimal mode-1 form holding only the overlay listener, web view, orientation and web view
   * client. Every other field is null or false.
   */
  public AdOverlayInfoParcel(
      zzo overlayListener, zzcmp webView, int orientation, zzcgv webViewClient) {
    this.overlayListener = overlayListener;
    this.webView = webView;
    this.orientation = orientation;
    this.webViewClient = webViewClient;
    this.config = null;
    this.adClickListener = null;
    this.appEventListener = null;
    this.interstitialListener = null;
    this.shouldShowWatermark = false;
    this.url = null;
    this.overlayUrl = null;
    this.videoController = null;
    this.overlayMode = 1;
    this.contentId = null;
    this.shareUrl = null;
    this.adInfo = null;
    this.debugInfo = null;
    this.extraInfo = null;
    this.interceptor = null;
    this.gestureListener = null;
    this.touchHandler = null;
    this.util = null;
    this.packageName = null;
    this.adViewer = null;
    this.adCache = null;
  }

  /**
   * Builds mode 5 with orientation fixed at 14. This and the rebuilding constructor are the only
   * paths that set debugInfo, extraInfo, interceptor, gestureListener, touchHandler and util.
   */
  public AdOverlayInfoParcel(
          zzcmp webView,
          zzcgv webViewClient,
          zzbr util,
          zzego interceptor,
          zzdxq gestureListener,
          zzfir touchHandler,
          String debugInfo,
          String extraInfo,
          int version) {
    this.config = null;
    this.adClickListener = null;
    this.overlayListener = null;
    this.webView = webView;
    this.appEventListener = null;
    this.interstitialListener = null;
    this.shouldShowWatermark = false;
    this.url = null;
    this.overlayUrl = null;
    this.videoController = null;
    this.orientation = 14;
    this.overlayMode = 5;
    this.contentId = null;
    this.webViewClient = webViewClient;
    this.shareUrl = null;
    this.adInfo = null;
    this.debugInfo = debugInfo;
    this.extraInfo = extraInfo;
    this.interceptor = interceptor;
    this.gestureListener = gestureListener;
    this.touchHandler = touchHandler;
    this.util = util;
    this.packageName = null;
    this.adViewer = null;
    this.adCache = null;
  }

  @Override
  public final void writeToParcel(@NonNull Parcel parcel, int flags) {
    // beginObjectHeader returns the header position that finishObjectHeader needs in order to fill
    // in the total length. Every field write must happen between these two calls.
    int version = SafeParcelWriter.beginObjectHeader(parcel);
    // The number after the parcel is the field id the reader matches on. Ids must stay stable and
    // unique, or fields will be read into the wrong slots.
    SafeParcelWriter.writeParcelable(parcel, 2, this.config, flags, false);
    // Each object reference is wrapped in an ObjectWrapper and sent as its binder, even when the
    // field is null. The reader unwraps the same id back to the object.
    SafeParcelWriter.writeIBinder(parcel, 3, ObjectWrapper.wrap(adClickListener).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 4, ObjectWrapper.wrap(overlayListener).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 5, ObjectWrapper.wrap(webView).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 6, ObjectWrapper.wrap(interstitialListener).asBinder(), false);
    // With the last argument false, a null string is skipped rather than written, so the reader
    // leaves that field at its default.
    SafeParcelWriter.writeString(parcel, 7, url, false);
    SafeParcelWriter.writeBoolean(parcel, 8, shouldShowWatermark);
    SafeParcelWriter.writeString(parcel, 9, overlayUrl, false);
    SafeParcelWriter.writeIBinder(parcel, 10, ObjectWrapper.wrap(videoController).asBinder(), false);
    SafeParcelWriter.writeInt(parcel, 11, orientation);
    SafeParcelWriter.writeInt(parcel, 12, overlayMode);
    SafeParcelWriter.writeString(parcel, 13, contentId, false);
    // webViewClient is written by value as a nested Parcelable, unlike the listener fields, which
    // go as binders.
    SafeParcelWriter.writeParcelable(parcel, 14, webViewClient, flags, false);
    // Id 15 is never written. The sequence jumps from 14 to 16 and must not reuse 15 for another
    // field.
    SafeParcelWriter.writeString(parcel, 16, shareUrl, false);
    SafeParcelWriter.writeParcelable(parcel, 17, adInfo, flags, false);
    SafeParcelWriter.writeIBinder(parcel, 18, ObjectWrapper.wrap(appEventListener).asBinder(), false);
    SafeParcelWriter.writeString(parcel, 19, debugInfo, false);
    SafeParcelWriter.writeIBinder(parcel, 20, ObjectWrapper.wrap(interceptor).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 21, ObjectWrapper.wrap(gestureListener).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 22, ObjectWrapper.wrap(touchHandler).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 23, ObjectWrapper.wrap(util).asBinder(), false);
    SafeParcelWriter.writeString(parcel, 24, extraInfo, false);
    SafeParcelWriter.writeString(parcel, 25, packageName, false);
    SafeParcelWriter.writeIBinder(parcel, 26, ObjectWrapper.wrap(adViewer).asBinder(), false);
    SafeParcelWriter.writeIBinder(parcel, 27, ObjectWrapper.wrap(adCache).asBinder(), false);
    // Backfills the object length at the position saved by beginObjectHeader, which lets a reader
    // skip this whole object or any unknown ids.
    SafeParcelWriter.finishObjectHeader(parcel, version);
  }

  @Nullable
  public static AdOverlayInfoParcel fromIntent(@NonNull Intent intent) {
    // Both the Bundle extra and the parcel inside it are stored under the same key string.
    try {
      Bundle bundle = intent.getBundleExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo");
      // Without this class loader, the Bundle could not find this class when unparcelling, and
      // getParcelable would fail.
      bundle.setClassLoader(AdOverlayInfoParcel.class.getClassLoader());
      AdOverlayInfoParcel parcel = bundle.getParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo");
      return parcel;
    } catch (Exception exception) {
      return null;
    }
  }
}
