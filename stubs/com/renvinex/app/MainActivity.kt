// Stand-in for the React Native activity that shows the JS app: the launcher, empty here.
package com.renvinex.app

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
