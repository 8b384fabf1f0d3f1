/*
 * Shows a dialog that looks up an English word on a server and renders the reply as HTML. The
 * initial word is searched when the dialog is created. Later searches come from the edit box,
 * through the search button or the keyboard's enter or done action. fetchDefinition posts the
 * lowercased word, then pairs each returned meaning with the synonyms and samples that share its
 * synsetid. The word field is shared state: search handlers overwrite it, and the request's params
 * and the synonym filter read it.
 */
package app.vocab

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.ixtebex.spanishforkid.App
import com.ixtebex.spanishforkid.R
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * context is forced non-null when passed to Dialog. word must be non-null by onCreate, which calls
 * word!!.length.
 */
class WordMeaningDialog(context: Context?, private var word: String?) : Dialog(context!!),
    View.OnClickListener {
    private var contentView: TextView? = null
    private var searchEdit: EditText? = null
    private var searchButton: ImageButton? = null
    /**
     * infoView and closeButton use safe casts, so a layout without them leaves them null, and
     * every use goes through ?.
     */
    private var infoView: TextView? = null
    private var closeButton: Button? = null



    /**
     * Shows the info view and a loading text, then queues a POST; the content is filled in later
     * by the listeners. Every outcome sets infoView back to invisible.
     */
    private fun fetchDefinition() {
           try {
               infoView?.visibility = View.VISIBLE
               contentView!!.text = "LOADING..."

               /*
                  Server url
               */
               val apiUrl = "http://api.example/americanenglish/getenword_v2.php"

               // An anonymous subclass, so getParams can supply the form fields.
               val request: StringRequest =

                   object : StringRequest(Request.Method.POST, apiUrl,
                       Response.Listener { response ->

                           try {
                               var content = ""
                               // The reply must be a JSON object with meanings, samples and
                               // synonyms arrays; a missing key throws JSONException and shows
                               // SERVER ERROR.
                               val jsonObj: JSONObject = JSONObject(response)
                               val arrMeanings: JSONArray = jsonObj.getJSONArray("meanings")
                               val arrSamples: JSONArray = jsonObj.getJSONArray("samples")
                               val arrSynonyms: JSONArray = jsonObj.getJSONArray("synonyms")


                               if (arrMeanings.length() > 0) {
                                   var x: Int

                                   x = 0
                                   while (x < arrMeanings.length()) {
                                       // Each element holds its fields as a JSON string under row,
                                       // so that string is parsed a second time.
                                       val objMeaningRow: JSONObject = JSONObject(
                                           (arrMeanings.getJSONObject(x)).getString(
                                               "row"
                                           )
                                       )
                                       // synsetId links this meaning to its synonyms and samples;
                                       // ids are trimmed and compared ignoring case.
                                       val synsetId: String = objMeaningRow.getString("synsetid").trim()

                                       var foundSynonyms = false
                                       var foundSamples = false
                                       var sbSynonyms: String = "-<b>Synonyms</b>: "
                                       var sbSamples: String = "-<b>Examples</b>:<br>"


                                       // The whole synonym array is scanned again for every
                                       // meaning.
                                       for (j in 0 until arrSynonyms.length()){
                                           val objSyn = arrSynonyms.getJSONObject(j)
                                           val objSynRow: JSONObject = JSONObject(
                                               (objSyn).getString(
                                                   "row"
                                               )
                                           )
                                           val sensekey = objSynRow.getString("sensekey")
                                           val idx = sensekey.indexOf("%")
                                           // The synonym is the sensekey text before the first %,
                                           // e.g. a_lot%1 gives a_lot, shown as "a lot" after
                                           // underscores become spaces.
                                           var synWord = sensekey.substring(0, idx).trim()
                                           val synSynsetId = objSynRow.getString("synsetid").trim()

                                           // Skips the searched word itself, ignoring case, so a
                                           // word is not listed as its own synonym.
                                           if ( (synSynsetId).equals(synsetId, true)
                                               && !synWord.equals(word!!, true)
                                           ){
                                               sbSynonyms = sbSynonyms + synWord.replace("_", " ") + ", "
                                               foundSynonyms = true
                                           }
                                       }

                                       // Each synonym adds a trailing ", "; trim drops the space
                                       // and the next step drops the comma, so "...: big, large, "
                                       // becomes "...: big, large".
                                       sbSynonyms = sbSynonyms.trim()
                                       if(sbSynonyms.endsWith(","))
                                        sbSynonyms = sbSynonyms.substring(0, sbSynonyms.length-1)

                                       // find sample matched with synsetid
                                       for (j in 0 until arrSamples.length()) {
                                           val objSamplesRow = arrSamples.getJSONObject(j)
                                           val objSamplesRowRow: JSONObject = JSONObject(
                                               (objSamplesRow).getString(
                                                   "row"
                                               )
                                           )
                                           val idSynsetid = objSamplesRowRow.getString("synsetid").trim()
                                           if (idSynsetid.equals(synsetId, true)) {
                                               val sample = objSamplesRowRow.getString("sample")
                                               // Each matching sample becomes its own indented
                                               // line, prefixed with + and ended by <br>.
                                               sbSamples =
                                                   sbSamples + "&nbsp&nbsp;+&nbsp;" + capitalize(sample) + "<br>"
                                               foundSamples = true
                                           }
                                       }


                                       // construct displayed text
                                       val pos = objMeaningRow.getString("pos")
                                       // An unknown part-of-speech code gives an empty label,
                                       // leaving only the bullet.
                                       content += "<b><font color='Blue'> &bull; " + posToWord(pos) + "</font></b><br>"
                                       content += "-" + objMeaningRow.getString("definition") + "<br>"

                                       if(foundSynonyms)
                                        content += "<font color='#ad4427'>" + sbSynonyms + "</font><br>"

                                       // Without samples, an extra <br> still separates this
                                       // meaning from the next.
                                       if(foundSamples)
                                        content += "<font color='#157315'>" + sbSamples + "</font><br>"
                                       else
                                           content += "<br>"

                                       x++
                                   }
                               } else {
                                   // An empty meanings array shows NOT FOUND, even if samples or
                                   // synonyms came back.
                                   content = "&nbsp;<b>NOT FOUND</b>"
                               }

                               // content is HTML markup, converted to styled text for the
                               // TextView.
                               contentView!!.text = textToSpanned(content)
                               infoView?.visibility = View.INVISIBLE
                           } catch (e: JSONException) {
                               contentView!!.text = "SERVER ERROR"
                               infoView?.visibility = View.INVISIBLE
                           }
                       },
                       Response.ErrorListener {
                           // A Volley failure, such as no connection or an HTTP error status,
                           // shows Network Error.
                           contentView!!.text = "Network Error"
                           infoView?.visibility = View.INVISIBLE
                       }) {
                       override fun getParams(): Map<String, String> {
                           // These become the POST form body; word is read, trimmed and lowercased
                           // with the default locale when Volley builds the body.
                           val params: MutableMap<String, String> = HashMap<String, String>()
                           params["w"] = word!!.trim().lowercase(Locale.getDefault())
                           return params
                       }
                   }
                  // Queued on the app-wide request queue under the tag get_definition.
                  App.getAppInstance()!!.addToRequestQueue(request, "get_definition")

           } catch (e: Exception) {
               // Exceptions thrown while building or queuing the request show Network Error
               // instead.
               contentView!!.text = "Network Error"
               infoView?.visibility = View.INVISIBLE
           }
    }

    private fun posToWord(pos: String): String {
        // The code is trimmed first, so " n" still maps to noun; both a and s map to adj.
        return when (pos.trim()) {
            "r" -> {
                "adv"
            }
            "a", "s" -> {
                "adj"
            }
            "n" -> {
                "noun"
            }
            "v" -> {
                "verb"
            }
            else -> ""
        }
    }


    /**
     * Back behaves the same as the Close button.
     */
    override fun onBackPressed() {
        dismiss()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdClose -> dismiss()
            // The edit text is trimmed; an empty result shows EMPTY and sends no request.
            R.id.imgSearch -> {

                // word to search in server
                word = searchEdit!!.text.toString().trim()
                if (word!!.length > 0) {
                    fetchDefinition()
                } else {
                    contentView!!.text = "EMPTY"
                }
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_wordmeaning_nofavorite)
        contentView = findViewById<View>(R.id.txtContent) as TextView
        searchEdit = findViewById<View>(R.id.txtHeader) as EditText
        searchButton = findViewById<View>(R.id.imgSearch) as ImageButton
        infoView = findViewById<View>(R.id.txtInfo) as? TextView
        searchEdit!!.setText(word)
        searchEdit!!.setOnEditorActionListener(object : OnEditorActionListener {
            override fun onEditorAction(
                v: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // A key event with the ENTER key code or an IME done action starts a search; &&
                // binds tighter than ||, so the done action counts even without an event.
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                    // search word updated
                    word = searchEdit!!.text.toString()
                    word = word!!.trim()
                    // Empty text is ignored silently here, unlike the search button, which shows
                    // EMPTY.
                    if (word!!.length > 0) {
                        fetchDefinition()
                    }
                }
                // Returning false leaves the editor's default action handling in place.
                return false
            }
        })
        closeButton = findViewById<View>(R.id.cmdClose) as? Button
        closeButton?.setOnClickListener(this)
        searchButton!!.setOnClickListener(this)

        // The initial word is searched at once; an empty word leaves the content untouched.
        if (word!!.length > 0) fetchDefinition()
    }

}
