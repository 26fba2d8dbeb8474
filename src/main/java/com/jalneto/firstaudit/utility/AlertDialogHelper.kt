/*
 * Builds modal Anko alert dialogs for four cases: entering a backend URL, entering a password,
 * showing a message and asking a yes/no question. Each button reports back through the delegated
 * confirmOnClick with the caller's action code, a boolean outcome and a string payload. Every
 * method takes the optional logo from configurationModules as its icon, builds the dialog, calls
 * show() straight away and marks it non-cancelable, so the user has to press a button to close it.
 * The two input dialogs also work out a margin from the screen density.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.LinearLayout
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * confirmOnClick comes from the supplied delegate, so button results go to whoever built this
 * helper.
 */
class AlertDialogHelper(delegate: DelegateAlertDialog):DelegateAlertDialog by delegate {
    fun configureBackendURLAlert(context:Context, message: Int, title: Int, hintMessage:String,onClickButton: Int){
        val scale: Float = context.resources.displayMetrics.density
        // Converts 25dp to pixels and rounds to the nearest pixel. At density 2.0 this gives
        // 25*2+0.5=50.5, which becomes 50. At density 1.5 it gives 38. The vertical offsets of 10
        // are raw pixels and are not scaled.
        val dpAsPixels = (25 * scale + 0.5f).toInt()
        context.alert {
            customView {
                verticalLayout {
                    val drawableLogo = configurationModules.drawableLogo
                    if (drawableLogo != null)
                        setIcon(drawableLogo)
                    setTitleResource(title)
                    setMessageResource(message)
                    val backendConnection = editText {
                        hint = hintMessage
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            setMargins(dpAsPixels, 10, dpAsPixels, 0)
                        }
                    }
                    val registration = textView{
                        // The flag-taking overload of fromHtml only exists from API 24 (N). Older
                        // devices use the single-argument form.
                        text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(context.getString(R.string.txtLinkRegistration), Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(context.getString(R.string.txtLinkRegistration))
                        }
                        // Without LinkMovementMethod, links in the HTML text would be shown but
                        // would not respond to taps.
                        movementMethod = LinkMovementMethod.getInstance()
                        setPadding(dpAsPixels,10,dpAsPixels,0)
                    }
                    // The field is read only when Save is pressed, so the payload is whatever the
                    // user typed. Cancel closes the dialog without calling confirmOnClick, so the
                    // caller gets no false result.
                    positiveButton(R.string.login_alertSaveButton) { confirmOnClick(onClickButton,true,backendConnection.text.toString()) }
                    negativeButton(R.string.login_alertCancelButton) { }

                }
                setCancelable(false)
            }
        }.show()
    }

    fun passwordSettingAlert(context:Context,message: Int, title: Int, hintMessage:String,onClickButton: Int){
        val scale: Float = context.resources.displayMetrics.density
        val dpAsPixels = (25 * scale + 0.5f).toInt()
        context.alert {
            customView {
                val drawableLogo = configurationModules.drawableLogo
                if (drawableLogo != null)
                    setIcon(drawableLogo)
                setTitleResource(title)
                setMessageResource(message)
                verticalLayout {
                    val passwordString = editText {
                        hint = hintMessage
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            setMargins(dpAsPixels, 10, dpAsPixels, 0)
                        }
                    }
                    // The payload is the raw typed text. Cancel sends no callback here either.
                    positiveButton("Ok") { confirmOnClick(onClickButton,true,passwordString.text.toString()) }
                    negativeButton(R.string.login_alertCancelButton) { }

                }
                setCancelable(false)
            }
        }.show()

    }

    /**
     * The default of -1 means the OK button just closes the dialog. Any other code reports true
     * with an empty payload.
     */
    fun alertMessage(context:Context, message: String, title: String,onClickButton: Int = -1) {
        context.alert (message,title){
            val drawableLogo = configurationModules.drawableLogo
            if (drawableLogo != null)
                setIcon(drawableLogo)
            positiveButton(android.R.string.ok) {
                if(onClickButton != -1)
                    confirmOnClick(onClickButton,true,"")
            }
            setCancelable(false)
        }.show()
    }

    /**
     * Both buttons report with the same action code, and only the boolean tells them apart.
     * requiredID is passed back unchanged, so the caller can tell which item the answer refers to.
     * If it is left out, it is sent as an empty string.
     */
    fun alertMessageConfirm(context:Context,message: String, title: String,onClickButton: Int,requiredID:String = "") {
        context.alert (message,title){
            val drawableLogo = configurationModules.drawableLogo
            if (drawableLogo != null)
                setIcon(drawableLogo)
            positiveButton(android.R.string.yes) { confirmOnClick(onClickButton,true,requiredID) }
            negativeButton(android.R.string.no) { confirmOnClick(onClickButton,false,requiredID) }
            setCancelable(false)
        }.show()
    }
}
