/*
 * Runs a two-step email sign-in. The first button press checks the email and asks the server for a
 * one-time code. The second press sends that code, and on success stores the returned token and
 * email in the session and opens the main screen. The flag codeRequested decides which step the
 * single button performs, and setLoading disables the button while a request runs. An already
 * logged-in session skips this screen entirely.
 */
package com.sellanor.app.ui

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sellanor.app.R
import com.sellanor.app.VpnApp
import com.sellanor.app.data.ApiClient
import com.sellanor.app.data.ApiException
import com.sellanor.app.data.SessionStore
import com.sellanor.app.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private val session by lazy { VpnApp.instance.session }
    private val api by lazy { ApiClient(session) }
    /**
     * Becomes true only after a successful code request and is never reset, so every later press
     * verifies.
     */
    private var codeRequested = false
    /**
     * Holds the email as returned by the server. Verification prefers it over the text field, so
     * later edits to the field are ignored.
     */
    private var emailForVerify: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before inflating, so binding stays uninitialised; openMain finishes the
        // activity, so no view code runs afterwards.
        if (session.isLoggedIn) {
            openMain()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.primaryButton.setOnClickListener {
            if (!codeRequested) requestCode() else verifyCode()
        }
    }

    private fun requestCode() {
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("Введите корректный email")
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val res = api.requestOtp(email)
                emailForVerify = res.email
                codeRequested = true
                binding.codeInput.visibility = android.view.View.VISIBLE
                binding.primaryButton.text = getString(R.string.verify)
                binding.hintText.visibility = android.view.View.VISIBLE
                // When the server returns devCode, the code is shown in the hint and prefilled.
                // Otherwise the server's non-blank hint is shown, or the default code_sent string.
                if (!res.devCode.isNullOrBlank()) {
                    binding.hintText.text = "Код: ${res.devCode} (или 0000)"
                    binding.codeInput.setText(res.devCode)
                } else {
                    binding.hintText.text = res.hint?.takeIf { it.isNotBlank() } ?: getString(R.string.code_sent)
                }
                showError(null)
            } catch (e: Exception) {
                showError(e.message ?: "Ошибка")
            } finally {
                setLoading(false)
            }
        }
    }

    private fun verifyCode() {
        val email = emailForVerify ?: binding.emailInput.text?.toString()?.trim().orEmpty()
        val code = binding.codeInput.text?.toString()?.trim().orEmpty()
        // Only length is checked here. Codes shorter than four characters are refused locally, and
        // anything longer is left for the server to judge.
        if (code.length < 4) {
            showError("Введите код")
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val res = api.verifyOtp(email, code)
                session.token = res.token
                session.email = res.email
                openMain()
            } catch (e: ApiException) {
                showError(e.message)
            } catch (e: Exception) {
                showError(e.message ?: "Ошибка входа")
            } finally {
                setLoading(false)
            }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes the login screen, so pressing Back on the main screen does not return
        // here.
        finish()
    }

    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
        // Disabling the button while a request runs stops a second press from launching a
        // duplicate request.
        binding.primaryButton.isEnabled = !loading
    }

    /**
     * Null or blank hides the error line. Any other message is shown inline and also as a toast.
     */
    private fun showError(message: String?) {
        if (message.isNullOrBlank()) {
            binding.errorText.visibility = android.view.View.GONE
        } else {
            binding.errorText.visibility = android.view.View.VISIBLE
            binding.errorText.text = message
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}
