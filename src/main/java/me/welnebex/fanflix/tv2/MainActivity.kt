package me.welnebex.fanflix.tv2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate; FanFlixTvApp becomes this activity's entire content.
        setContent {
            FanFlixTvApp()
        }
    }
}
