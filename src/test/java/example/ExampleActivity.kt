/*
 * Lays out a TextView reading Hello above a 200 by 200 pixel blue ImageView; StartTest taps the
 * centre of that first child.
 */
package example

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The example host app's screen: a text and a plain blue image.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.addView(TextView(this).apply { text = "Hello" })
        // The two numbers are the view's width and height in pixels.
        content.addView(ImageView(this).apply { setBackgroundColor(Color.BLUE) }, 200, 200)
        setContentView(content)
    }
}
