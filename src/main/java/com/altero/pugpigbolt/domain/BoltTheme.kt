package com.altero.pugpigbolt.domain

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import org.json.JSONObject
import java.util.Locale

/**
 * The look of the app, read from a theme file of the bundle (theme.json or darkTheme.json). Each
 * JSON key is a property name: colours are "#rrggbb" (or "#aarrggbb"), fonts are font names
 * (fonts/<name>.ttf in the bundle), images are bundle file names, font styles are
 * {"transform": "upper" | "lower" | "none"}. Absent keys take the defaults below.
 */
class BoltTheme(private val bundle: BoltBundle, @Suppress("UNUSED_PARAMETER") config: BoltConfig, jsonFileName: String) {

    /**
     * This is declared first because Kotlin runs property initialisers in order, and every one
     * below reads json.
     */
    private val json: JSONObject = bundle.readJSON(jsonFileName)

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed colour, which fails the
     * whole theme.
     */
    val notification_icon_colour = colour("notification_icon_colour", "#000000")
    @JvmField
    val notification_icon_resource_id = R.drawable.ic_notification

    val navigator_background_colour = colour("navigator_background_colour", "#ffffff")
    val navigator_background_image: Drawable? = image("navigator_background_image")
    val navigator_backgroundImageScaleType: ImageView.ScaleType =
        ImageView.ScaleType.valueOf(json.optString("navigator_backgroundImageScaleType", "CENTER_CROP"))
    val navigator_title_font = font("navigator_title_font")
    val navigator_title_fontstyle = FontStyle(json.optJSONObject("navigator_title_fontstyle"))
    val navigator_title_text_colour = colour("navigator_title_text_colour", "#000000")
    val navigator_selected_tint_colour = colour("navigator_selected_tint_colour", "#0066cc")
    /**
     * The drawable bundled with the app is the fallback; getDrawable's result is declared
     * nullable, hence the !!.
     */
    val navigator_placeholder_image: Drawable = image("navigator_placeholder_image")
        ?: ContextCompat.getDrawable(App.getContext(), R.drawable.navigator_placeholder)!!

    val search_backgroundColour = colour("search_backgroundColour", "#ffffff")
    val search_toolbar_tintColour = colour("search_toolbar_tintColour", "#000000")
    val search_toolbar_backgroundColour = colour("search_toolbar_backgroundColour", "#ffffff")

    /** The typeface named under [key] in the theme (e.g. "search_toolbar_titleFont"); the default one when unset or not in the bundle. */
    private fun font(key: String): Typeface {
        val name = json.optString(key)
        // A name the bundle cannot load also falls back to the default typeface.
        return if (name.isEmpty()) Typeface.DEFAULT else bundle.getTypeface(name) ?: Typeface.DEFAULT
    }

    /**
     * The default applies only to an absent key; a present empty string is passed to parseColor
     * and throws.
     */
    private fun colour(key: String, default: String): Int = Color.parseColor(json.optString(key, default))

    private fun image(key: String): Drawable? {
        val name = json.optString(key)
        if (name.isEmpty()) return null
        // use closes the stream whether decoding returns or throws.
        return bundle.open(name).use { BitmapDrawable(App.getContext().resources, BitmapFactory.decodeStream(it)) }
    }

    class FontStyle(json: JSONObject?) {
        /**
         * A missing object or key means "none".
         */
        private val transform = json?.optString("transform", "none") ?: "none"

        /** Sets the text size, in sp. */
        fun apply(textView: TextView, size: Int) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        }

        /**
         * The device locale applies, so results can differ by language. Any value other than
         * "upper" or "lower" leaves the text unchanged.
         */
        fun transform(text: String): CharSequence = when (transform) {
            "upper" -> text.uppercase(Locale.getDefault())
            "lower" -> text.lowercase(Locale.getDefault())
            else -> text
        }
    }
}
