package br.com.dorsaren.habitup

import android.app.Activity

/**
 * Stand-in for the React Native app's own activity, which loads the JavaScript bundle and is not
 * part of this project. It is declared as the launcher so that the widgets' taps have an app to open.
 */
class MainActivity : Activity()
