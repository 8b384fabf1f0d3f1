/*
 * Lets the player pick a display name and an avatar, shows their stored score and a passcode, and
 * moves an existing account onto this device. onCreate binds the views, fills the name and score
 * from ScoreStore, attaches AvatarAdapter to the grid, and asks the server for the passcode when a
 * user id above zero is stored. The accept button posts the name through saveUser, avatar taps
 * post through changeAvatar, and the sync button posts the passcode through syncUser; every
 * successful answer is written back into ScoreStore. saveUser and changeAvatar both return early
 * while the shared request-in-progress flag is set. A banner ad is loaded last and follows the
 * activity's pause, resume and destroy.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import app.vocab.AvatarItem
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.getAvatarOptions
import app.vocab.isRequestInProgress
import app.vocab.setRequestInProgress
import app.vocab.showInfoDialog

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.App
import com.ixtebex.spanishforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import org.json.JSONArray
import org.json.JSONException

/**
 * Serves as the click listener for the accept, back and sync controls. The avatar grid uses its
 * own item listener and per-image listener instead.
 */
class UserNameActivity : app.vocab.BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate before the grid can deliver any tap to selectAvatar.
     */
    private lateinit var avatarAdapter: AvatarAdapter
    private lateinit var scoreView: TextView
    private lateinit var infoView: TextView
    private lateinit var usernameInput: EditText
    private lateinit var acceptButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var gridView: GridView
    /**
     * Starts empty and is filled from the server. syncUser parses the user id and the passcode
     * back out of this text, so what it shows is also what the sync request sends.
     */
    private lateinit var txtPasscode: TextView

    /**
     * Stays null until loadAd builds it, and stays null if building throws, which is why each
     * lifecycle method checks it first.
     */
    private var adView: AdView? = null

    /**
     * Attached to each avatar image by AvatarAdapter. The image's tag holds its grid position and
     * is reset on every bind, so a recycled view reports its current row.
     */
    private val avatarClickListener = View.OnClickListener { v ->
        val position = v.tag as Int
        // notifyDataSetChanged makes every row re-bind, which moves the selection marker to the
        // new avatar.
        selectAvatar(position)
        avatarAdapter.notifyDataSetChanged()

        // Plays a short pulse on the tapped image; the end callback does nothing.
        YoYo.with(Techniques.Pulse)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateInterpolator())
            .delay(0)
            .duration(200)
            .repeat(2)
            .onEnd(EmptyAnimatorCallback)
            .playOn(v)
    }

    /**
     * Saves the avatar locally first, so the choice is kept even when there is no account. It is
     * sent to the server only when the stored user id is above zero. Example: a new player with id
     * 0 picks an avatar; it is kept only in ScoreStore, and saveUser later sends it as the avatar
     * field.
     */
    private fun selectAvatar(position: Int) {
        // The position comes from this adapter's own grid, so the item exists.
        val avatar = avatarAdapter.getItem(position)!!
        ScoreStore.setUserAvatar(this, avatar.avatarId)

        if (ScoreStore.getUserId(this) > 0) {
            changeAvatar(avatar.avatarId)
        }
    }

    /**
     * Posts the avatar id for the stored user and reports the outcome in infoView. While the
     * request is pending, the accept button shows the processing image.
     */
    private fun changeAvatar(avatarId: String) {
        try {
            // The flag is set before queueing and cleared on every response path, so a second tap
            // is dropped until the first answer arrives.
            if (isRequestInProgress()) return

            setRequestInProgress(true)
            acceptButton.setBackgroundResource(R.drawable.processing)

            val request = object : StringRequest(
                Method.POST,
                "https://server.example/api/editavatar.php",
                Response.Listener<String> { result ->
                    try {
                        try {
                            // The reply is read as a JSON array whose first object carries userid.
                            // Any parse failure lands in the error branch below.
                            val document = JSONArray(result).getJSONObject(0)
                            // The id is stored only when none is stored yet, so an existing id is
                            // not overwritten here.
                            if (ScoreStore.getUserId(this) == 0) {
                                ScoreStore.setUserId(this, document.getInt("userid"))
                            }
                            // Also saves the name field, trimmed of leading and trailing
                            // characters at or below a space.
                            ScoreStore.setUserName(this, usernameInput.text.toString().trim { it <= ' ' })
                            infoView.text = "Done."
                            infoView.setTextColor(Color.rgb(65, 174, 101))
                            setRequestInProgress(false)
                        } catch (ignored: JSONException) {
                            infoView.setTextColor(Color.rgb(195, 21, 28))
                            infoView.text = "Error. Please check your internet connection."
                            setRequestInProgress(false)
                        }
                    } finally {
                        // Runs whether parsing succeeded or failed, so the button image and the
                        // flag are always restored.
                        acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                        setRequestInProgress(false)
                    }
                },
                Response.ErrorListener { _ ->
                    infoView.setTextColor(Color.rgb(195, 21, 28))
                    // Network failures show the same message as a bad reply and restore the
                    // button, so the user can tap again.
                    infoView.text = "Error. Please check your internet connection."
                    setRequestInProgress(false)
                    acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                }
            ) {

                // Sent as form fields. userid is left out when no id is stored.
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    if (ScoreStore.getUserId(this@UserNameActivity) > 0) {
                        params["userid"] = ScoreStore.getUserId(this@UserNameActivity).toString()
                    }
                    params["useravatar"] = avatarId
                    return params
                }
            }

            // The catch below clears the flag if building or queueing throws; otherwise the flag
            // would stay set and block later saves.
            App.getAppInstance().addToRequestQueue(request, "change_avatar")
        } catch (ignored: Exception) {
            setRequestInProgress(false)
        }
    }

    /**
     * Fetches the passcode for the stored user id and shows it followed by that id. Example:
     * passcode ABCDEF for user 42 is shown as ABCDEF42. Any failure, including a malformed reply,
     * leaves the text as it was.
     */
    private fun loadPasscode() {
        try {
            val request = object : StringRequest(
                Method.POST,
                "https://server.example/api/get_passcode.php",
                Response.Listener<String> { result ->
                    try {
                        val jsonArray = JSONArray(result)
                        val jsonObject = jsonArray.getJSONObject(0)
                        txtPasscode.text = jsonObject.getString("passcode") + ScoreStore.getUserId(this)
                    } catch (ignored: JSONException) {
                    }
                },
                EmptyErrorListener
            ) {
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["userid"] = ScoreStore.getUserId(this@UserNameActivity).toString()
                    return params
                }
            }

            App.getAppInstance().addToRequestQueue(request, "get_passcode")
        } catch (ignored: Exception) {
        }
    }

    /**
     * Builds a banner inside the adViewContainer layout and requests an ad. The listener shows the
     * banner once an ad loads and hides it on failure. NoClassDefFoundError needs its own catch
     * because it is an Error rather than an Exception.
     */
    private fun loadAd() {
        try {
            val placeholder = findViewById<View>(R.id.adViewContainer) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }
            })

            // Visible before loading; the failure callback hides it again if no ad arrives.
            adView!!.setVisibility(View.VISIBLE)
            placeholder.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, since the ads library requires a banner size before
            // it loads.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ignored: NoClassDefFoundError) {
            adView?.setVisibility(View.GONE)
        } catch (ignored: Exception) {
            adView?.setVisibility(View.GONE)
        }
    }

    /**
     * Creates the account when no user id is stored, otherwise edits it. Both paths send name,
     * score and avatar, and share the in-progress flag with changeAvatar.
     */
    private fun saveUser() {
        try {
            if (isRequestInProgress()) return

            setRequestInProgress(true)
            acceptButton.setBackgroundResource(R.drawable.processing)

            // Example: stored id 0 posts to new_user_v4.php with no userid field; stored id 15
            // posts to edituser.php with userid 15.
            var url = "https://server.example/api/new_user_v4.php"
            if (ScoreStore.getUserId(this) > 0) {
                url = "https://server.example/api/edituser.php"
            }

            val request = object : StringRequest(
                Method.POST,
                url,
                Response.Listener<String> { result ->
                    try {
                        try {
                            val document = JSONArray(result).getJSONObject(0)
                            // On the first save, the returned id is stored and the passcode is
                            // shown in the same code-plus-id form that loadPasscode uses, which
                            // enables sync right away.
                            if (ScoreStore.getUserId(this) == 0) {
                                ScoreStore.setUserId(this, document.getInt("userid"))
                                txtPasscode.text = document.getString("passcode") + ScoreStore.getUserId(this)
                            }
                            ScoreStore.setUserName(this, usernameInput.text.toString().trim { it <= ' ' })
                            // Shown in the success color; every failure path uses the error color
                            // instead.
                            infoView.text = "Successfully. You can change your name."
                            infoView.setTextColor(Color.rgb(65, 174, 101))
                            setRequestInProgress(false)
                        } catch (ignored: JSONException) {
                            infoView.setTextColor(Color.rgb(195, 21, 28))
                            infoView.text = "Error. Please check your internet connection."
                            setRequestInProgress(false)
                        }
                    } finally {
                        // Restores the button and clears the flag on both the success and the
                        // parse-failure paths.
                        acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                        setRequestInProgress(false)
                    }
                },
                Response.ErrorListener { _ ->
                    infoView.setTextColor(Color.rgb(195, 21, 28))
                    infoView.text = "Error. Please check your internet connection."
                    setRequestInProgress(false)
                    acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                }
            ) {
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    if (ScoreStore.getUserId(this@UserNameActivity) > 0) {
                        params["userid"] = ScoreStore.getUserId(this@UserNameActivity).toString()
                    }
                    // Trimmed the same way as onClick's length check, so the name sent is the one
                    // that passed the check.
                    params["username"] = usernameInput.text.toString().trim { it <= ' ' }
                    // Score and avatar come from ScoreStore, so an avatar picked before the
                    // account existed is sent here.
                    params["score"] = ScoreStore.getScore(this@UserNameActivity).toString()
                    params["avatar"] = ScoreStore.getAvatar(this@UserNameActivity)
                    return params
                }
            }

            App.getAppInstance().addToRequestQueue(request, "new_user")
        } catch (ignored: Exception) {
            setRequestInProgress(false)
        }
    }

    /**
     * Sends the user id and passcode parsed from txtPasscode. When the server returns a positive
     * id, it asks before replacing the local account with the returned one. The sync button is
     * disabled and grayed while the request runs, and each path re-enables it and restores the
     * blue background.
     */
    private fun syncUser() {
        try {
            val button = findViewById<Button>(R.id.btnSync)
            button.isEnabled = false
            findViewById<Button>(R.id.btnSync).setBackgroundResource(R.drawable.button_bgr_gray)

            val request = object : StringRequest(
                Method.POST,
                "https://server.example/api/sync_user.php",
                Response.Listener<String> { result ->
                    try {
                        val jsonArray = JSONArray(result)
                        val button: Button
                        // An empty array means the passcode matched nothing, so the
                        // incorrect-passcode dialog is shown.
                        if (jsonArray.length() > 0) {
                            val userData = jsonArray.getJSONObject(0)
                            // An id of zero or below re-enables the button without any message;
                            // the finally block still restores the background.
                            if (userData.getInt("userid") <= 0) {
                                findViewById<Button>(R.id.btnSync).isEnabled = true
                                return@Listener
                            }

                            // Nothing is stored until Yes is tapped. The listener captures
                            // userData, so it can still read the reply after the request has
                            // finished.
                            val builder = AlertDialog.Builder(this@UserNameActivity)
                            builder.setMessage("Are you sure you want to transfer?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
                                    ScoreStore.setUserId(this@UserNameActivity, userData.getInt("userid"))
                                    // Each returned field replaces its ScoreStore value, including
                                    // the three course progress values.
                                    ScoreStore.setUserName(this@UserNameActivity, userData.getString("name"))
                                    ScoreStore.setScore(this@UserNameActivity, userData.getInt("score"))
                                    ScoreStore.setUserAvatar(this@UserNameActivity, userData.getString("avatar"))
                                    ScoreStore.setAbcCourse(this@UserNameActivity, userData.getInt("abccourse"))
                                    ScoreStore.setLevel1Course(this@UserNameActivity, userData.getInt("preschool"))
                                    ScoreStore.setLevel2Course(this@UserNameActivity, userData.getInt("vcourse"))
                                    // Setting the text fires the TextWatcher, so the length hint
                                    // replaces any earlier info message.
                                    usernameInput.setText(userData.getString("name"))
                                    // Refreshes the score label with the transferred score.
                                    showScore()
                                })
                                .setNegativeButton("No", DismissDialogListener)

                            val dialog = builder.create()
                            dialog.show()

                            // Re-enabled while the dialog is still open, so choosing No leaves
                            // sync usable.
                            button = findViewById(R.id.btnSync)
                            button.isEnabled = true
                        } else {
                            showInfoDialog(
                                this@UserNameActivity,
                                "Incorrect Passcode",
                                120
                            )
                            button = findViewById(R.id.btnSync)
                            button.isEnabled = true
                        }
                    } catch (ignored: JSONException) {
                        findViewById<Button>(R.id.btnSync).isEnabled = true
                    } finally {
                        // Restores the blue background on every path through the listener,
                        // including the early return.
                        findViewById<Button>(R.id.btnSync)
                            .setBackgroundResource(R.drawable.button_bgr_blue)
                    }
                },
                Response.ErrorListener { _ ->
                    findViewById<Button>(R.id.btnSync).isEnabled = true
                    findViewById<Button>(R.id.btnSync).setBackgroundResource(R.drawable.button_bgr_blue)
                }
            ) {
                // The shown passcode is the 6-character code followed by the user id.
                override fun getParams(): Map<String, String> {
                    // Example: the text ABCDEF42 gives userid 42 and passcode ABCDEF. onClick
                    // calls syncUser only when the text is longer than six characters.
                    return HashMap<String, String>().apply {
                        put(
                            "userid",
                            txtPasscode.text.subSequence(6, txtPasscode.text.length).toString()
                        )
                        put(
                            "passcode",
                            txtPasscode.text.subSequence(0, 6).toString()
                        )
                    }
                }
            }

            App.getAppInstance().addToRequestQueue(request, "sync_user")
        } catch (ignored: Exception) {
            // If building or queueing throws, the button is restored just as the error listener
            // would restore it.
            findViewById<Button>(R.id.btnSync).isEnabled = true
            findViewById<Button>(R.id.btnSync)
                .setBackgroundResource(R.drawable.button_bgr_blue)
        }
    }

    /**
     * Reads the score from ScoreStore each time, so it reflects any value stored since the last
     * call.
     */
    private fun showScore() {
        scoreView.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Closes the screen directly instead of using the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.accept -> {
                // Example: "  Ana  " trims to "Ana", length 3, and is saved; "Al" is rejected with
                // the length message.
                val name = usernameInput.text.toString().trim { it <= ' ' }
                if (name.length >= 3 && name.length <= 20) {
                    saveUser()
                } else {
                    infoView.setTextColor(Color.rgb(195, 21, 28))
                    infoView.text = "Length of name must be between 3 and 20."
                }
            }

            R.id.backbutton, R.id.relBack -> finish()

            R.id.btnSync -> {
                // Six characters or fewer cannot hold a user id after the code, and this includes
                // the empty text shown before any passcode arrives.
                if (txtPasscode.text.length <= 6) {
                    showInfoDialog(
                        this@UserNameActivity,
                        "Incorrect Passcode",
                        120
                    )
                } else {
                    syncUser()
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_username)

        scoreView = findViewById(R.id.score)
        infoView = findViewById(R.id.info)
        usernameInput = findViewById(R.id.username)
        acceptButton = findViewById(R.id.accept)
        backButton = findViewById(R.id.backbutton)
        gridView = findViewById(R.id.gridView)
        txtPasscode = findViewById(R.id.passcode)

        // Starts empty, so sync is refused until loadPasscode or a first save fills it.
        txtPasscode.text = ""

        val title = findViewById<TextView>(R.id.form_title)
        title.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        acceptButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnSync).setOnClickListener(this)

        // Touches on the card hide the keyboard. Returning false lets the touch continue, so
        // normal handling still runs.
        findViewById<CardView>(R.id.relTopics).setOnTouchListener { v, _ ->
            try {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } catch (ignored: Exception) {
            }
            false
        }

        // Same as above for the grid, so avatar taps still reach their listeners.
        gridView.setOnTouchListener { v, _ ->
            try {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } catch (ignored: Exception) {
            }
            false
        }

        // Any edit shows the length rule in the error color, replacing the result of the last
        // request.
        usernameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                infoView.setTextColor(Color.rgb(195, 21, 28))
                infoView.text = "Length between 3 and 20."
            }

            override fun afterTextChanged(s: Editable) {}
        })

        scoreView.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        // A stored name shorter than three characters is not put back into the field.
        if (ScoreStore.getUserName(this).length >= 3) {
            usernameInput.setText(ScoreStore.getUserName(this))
        }
        showScore()

        // getAvatarOptions supplies the list; the adapter compares each item against the avatar
        // stored in ScoreStore.
        avatarAdapter = AvatarAdapter(this, R.layout.row_grid_avatar, getAvatarOptions())
        gridView.adapter = avatarAdapter

        // Handles taps on the grid cell itself, while avatarClickListener handles taps on the
        // image inside it.
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                selectAvatar(position)
                avatarAdapter.notifyDataSetChanged()
            }

        // Only existing accounts fetch the passcode here; new accounts get it from saveUser's
        // reply.
        if (ScoreStore.getUserId(this) > 0) {
            loadPasscode()
        }

        loadAd()
    }

    /**
     * Releases the banner with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            adView?.destroy()
        }
    }

    /**
     * Pauses the banner together with the activity; onResume resumes it.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView?.resume()
        }
    }

    /**
     * Caches a row's image and selection marker views. It is stored in the row's tag so recycled
     * rows skip findViewById.
     */
    class ViewHolder {
        lateinit var image: ImageView
        var selected: ImageView? = null
    }

    /**
     * Inner, so getView can reach avatarClickListener and the activity for Glide and ScoreStore.
     */
    inner class AvatarAdapter(
        context: Context,
        private val layoutRes: Int,
        private val data: ArrayList<AvatarItem>
    ) :
        ArrayAdapter<AvatarItem>(context, layoutRes, data) {
        override fun getView(
            position: Int,
            view: View?,
            parent: ViewGroup
        ): View {
            var convertView = view
            var holder: ViewHolder
            // A row is inflated only when there is no view to recycle, and the click listener is
            // attached once per row because it reads the position from the tag.
            if (convertView == null) {
                holder = ViewHolder()
                val inflater = (context as Activity).layoutInflater
                convertView = inflater.inflate(layoutRes, parent, false)!!
                holder.image = convertView.findViewById(R.id.image)
                holder.image.maxHeight = 100
                holder.image.maxWidth = 100
                holder.selected = convertView.findViewById(R.id.userSelected)
                holder.image.setOnClickListener(avatarClickListener)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            val avatar = data[position]

            // Refreshed on every bind, because recycled rows move between positions.
            holder.image.tag = position
            // Loads a PNG from the app assets named after imageName; for example, imageName cat
            // loads images/avatars/cat.png. The loading image shows while it loads and if loading
            // fails, and the image is resized to 180 by 180.
            Glide
                .with(this@UserNameActivity)
                .load(Uri.parse("file:///android_asset/images/avatars/" + avatar.imageName + ".png"))
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .override(180, 180)
                )
                .into(holder.image)

            // Hidden first because a recycled row may still show the marker from another avatar.
            // It is shown only when the avatar id matches the stored one, ignoring case.
            holder.selected?.visibility = View.INVISIBLE
            if (avatar.avatarId.equals(ScoreStore.getAvatar(this@UserNameActivity), ignoreCase = true)) {
                holder.selected?.visibility = View.VISIBLE
            }

            return convertView
        }
    }

    /**
     * No-op end callback for the pulse animation.
     */
    object EmptyAnimatorCallback : YoYo.AnimatorCallback {
        override fun call(animator: Animator) {
        }
    }

    /**
     * Used by loadPasscode, so a failed passcode request changes nothing on screen.
     */
    object EmptyErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
        }
    }

}

/**
 * Used by the No button of the sync dialog; it closes the dialog without storing anything.
 */
private object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
