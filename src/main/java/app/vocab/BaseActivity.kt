package app.vocab

import androidx.appcompat.app.AppCompatActivity

/** Superclass of the app's screens. */
open class BaseActivity : AppCompatActivity()
