// Stand-in for what the Kotlin Android Extensions plugin generates for layout dialog_sub (the
// plugin does not load into the Maven Kotlin compiler): the views DialogSub uses, looked up by id.
package kotlinx.android.synthetic.main.dialog_sub

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.ixvator.finddirection.R

/**
 * Each read calls findViewById, whereas the plugin's properties cache views.
 */
val Activity.txtPolicyDialog: TextView get() = findViewById(R.id.txtPolicyDialog)
val Activity.imgTrialDialog: ImageView get() = findViewById(R.id.imgTrialDialog)
