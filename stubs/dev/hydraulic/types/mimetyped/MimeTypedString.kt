// Stand-in for the dev.hydraulic.types library: only the members that this project calls.
package dev.hydraulic.types.mimetyped

class MimeTypedString(val mimeType: String, val text: String) {

    override fun toString() = text

    companion object {
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
