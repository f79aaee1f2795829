/*
 * Gives React Native one native module, built from the context it passes in, and no view managers.
 */
package br.com.dorsaren.habitup

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers HabitWidgetModule with React Native; the widgets have no view managers.
 */
class HabitWidgetPackage : ReactPackage {
    /**
     * A new module is made on each call.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(HabitWidgetModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
