/*
 * A connect button that inflates its layered layout once and then shows or hides those layers,
 * runs animations and turns clicks on or off to match a ButtonState. Callers drive it only through
 * setButtonState. Each animation is loaded the first time it is needed and reused after that. When
 * the fade on the connected background finishes, it starts the check-mark drawing only if the
 * state is still connected, so a quick switch away from connected means no check mark appears.
 */
package com.ft.login.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.ft.login.R

class LTZStartConnectButton : FrameLayout {

    /**
     * Starts as unknown, so the first setButtonState call with any other value always applies.
     * Only setButtonState can write it.
     */
    var state = ButtonState.unknown
        private set
    private val connectBackgroundView: View
    private val connectedBackgroundView: View
    private val startConnectView: View
    private val startImage: View
    private val progressBar: ProgressBar
    private val checkView: CheckAnimationView

    /**
     * Both animations stay null until first use and are then cached for the life of the view.
     */
    private var connectIndicatorAnimator: Animation? = null
    private var connectedAnimation: Animation? = null

    constructor(ctx: Context) : this(ctx, null, 0) {}
    constructor(ctx: Context, attrs: AttributeSet) : this(ctx, attrs, 0) {}
    /**
     * Every constructor ends here. The child lookups that follow need these ids to exist in
     * button_connect, because they are found only after the layout is inflated into this view.
     */
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int) : super(ctx, attrs, defStyle) {
        LayoutInflater.from(ctx).inflate(R.layout.button_connect, this)
        connectBackgroundView = findViewById(R.id.layer_background)
        connectedBackgroundView = findViewById(R.id.layer_connected_background)
        startConnectView = findViewById(R.id.layer_scale)
        startImage = findViewById(R.id.image_start)
        progressBar = findViewById(R.id.load_img)
        checkView = findViewById(R.id.check_view)
    }

    fun setButtonState(state: ButtonState) {
        // Passing the current state again does nothing, so running animations are not restarted.
        if (this.state == state) return

        // This is stored before the branch runs, so the fade-end listener compares against the new
        // state.
        this.state = state

        when (state) {
            ButtonState.start -> {
                startConnectView.visibility = View.VISIBLE
                startImage.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                startIndicateAnimation()
                connectedBackgroundView.clearAnimation()
                connectedBackgroundView.visibility = View.GONE
                // Clears any check mark left over from an earlier connected state.
                checkView.reset()
                isEnabled = true
            }
            ButtonState.connecting -> {
                startConnectView.visibility = View.GONE
                startImage.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                startConnectView.clearAnimation()
                connectedBackgroundView.clearAnimation()
                connectedBackgroundView.visibility = View.GONE
                checkView.reset()
                // Disabled while connecting, so taps are ignored until a start or connected state
                // turns clicks back on.
                isEnabled = false
            }
            ButtonState.connected -> {
                progressBar.visibility = View.GONE
                startConnectView.visibility = View.GONE
                connectedBackgroundView.visibility = View.VISIBLE
                startImage.visibility = View.GONE
                // This branch does not touch checkView. The check mark is started later by the
                // fade's end listener.
                startConnectedAnimation()
                startConnectView.clearAnimation()
                isEnabled = true
            }
            else -> {
            }
        }
    }


    private fun startIndicateAnimation() {
        if (connectIndicatorAnimator == null) {
            connectIndicatorAnimator = AnimationUtils.loadAnimation(context, R.anim.animation_connect_button_scal)
        }
        if (connectIndicatorAnimator != null) {
            startConnectView.startAnimation(connectIndicatorAnimator)
        }
    }

    private fun startConnectedAnimation() {
        if (connectedAnimation == null) {
            connectedAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_connected_button_alpha)
            // The listener is attached only when the animation is first loaded, so it is never
            // added twice.
            if (connectedAnimation != null) {
                connectedAnimation?.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // Only draw the check mark if still connected when the fade finishes
                        if (state == ButtonState.connected) {
                            checkView.startHookAnimation()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                })
            }
        }
        if (connectedAnimation != null) {
            connectedBackgroundView.startAnimation(connectedAnimation)
        }
    }

}
