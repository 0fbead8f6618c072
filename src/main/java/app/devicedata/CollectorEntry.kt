/*
 * Starts a device data collection run and supplies the device identifier for it, keeping both in
 * the shared CollectorState object. collect builds and starts a DeviceDataCollector only while
 * CollectorState.debugMode is true. resolveDeviceIdentifier generates an identifier through
 * AppHelper on first use and returns the cached one after that.
 */
package app.devicedata

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import helper.AppHelper

class CollectorEntry : View.OnTouchListener, View.OnClickListener, View.OnFocusChangeListener,
    View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    companion object {
        @JvmStatic
        fun collect(context: Context) {
            val deviceDataCollector: DeviceDataCollector
            // With debugMode false, its default in CollectorState, the call returns without
            // collecting anything.
            if (CollectorState.debugMode) {
                deviceDataCollector = DeviceDataCollector(context)
                deviceDataCollector.startCollection()
            }
        }

        fun resolveDeviceIdentifier(): String? {
            // The first call stores the generated id, so later calls, including the one made by
            // startCollection, return the same value until deviceIdentifier is set back to null.
            CollectorState.deviceIdentifier = (if (CollectorState.deviceIdentifier == null) AppHelper.generateDeviceId() else CollectorState.deviceIdentifier)
            return CollectorState.deviceIdentifier
        }
    }

    /**
     * Returning false leaves the touch event unconsumed, so the view's own handling still runs.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false
    }

    override fun onClick(v: View?) {
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
    }

    /**
     * Returning false leaves the key event unconsumed for the view and other handlers.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
