/*
 * Registers RNSoundPlayer with React Native as this package's only native module and supplies no
 * view managers.
 */
package net.velritor.mediaplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoundPlayerPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> nativeModules = new ArrayList<>();
        // A new module is built on each call, and its constructor registers its broadcast
        // receivers every time.
        nativeModules.add(new RNSoundPlayer(reactContext));
        return nativeModules;
    }
}
