package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONObject
import java.util.Locale
import java.util.Stack

/**
 * isPeds is passed to cp.getDosages each time getAdjustedText runs.
 */
class SCTopic_Advice(jso: JSONObject, val isPeds: Boolean, val cp: SCContentProvider) : JsonableBase() {
    fun getAdjustedText(): String {
        // A null result from getDosages leaves the text unlinked, and a null text becomes an empty
        // string.
        val genericMeds = cp.getDosages(isPeds);
        var adjustedText = if (null != text) text!! else ""
        if (null != genericMeds) {
            for (dosage in genericMeds) {
                val aNameGeneric = dosage.nameGeneric;
                if (aNameGeneric.length > 0) {
                    // Names are used as regular expressions, not literal text. The second pass
                    // links the lowercased form, e.g. "Name" and then "name"; a name that is
                    // already lowercase gets only the first pass.
                    adjustedText = adjustedText.replace(aNameGeneric.toRegex(), "<a href=\"dosage://" + aNameGeneric + "\">" + aNameGeneric + "</a>")
                    if (aNameGeneric != aNameGeneric.lowercase(Locale.getDefault()))
                        adjustedText = adjustedText.replace(aNameGeneric.lowercase(Locale.getDefault()).toRegex(), "<a href=\"dosage://" + aNameGeneric + "\">" + aNameGeneric.lowercase(Locale.getDefault()) + "</a>")
                }
                val brandNames = dosage.getNameBrandList();
                if (brandNames !== null) {
                    for (i in 0..brandNames!!.size - 1) {
                        adjustedText = adjustedText.replace(brandNames!!.get(i).toRegex(), "<a href=\"dosage://" + aNameGeneric + "\">" + brandNames!!.get(i) + "</a>")
                    }
                }
            }
        }

        return adjustedText;
    }


    /**
     * Walks the text tag by tag and copies the plain text between tags. lvl counts list nesting
     * for indentation, ord numbers the items of the current ol, and tagStack holds the open lists
     * so each li knows whether to number or bullet. Example: "<ol><li>A</li><li>B</li></ol>" gives
     * "<br>", then five &nbsp; and "<br>1.&nbsp;&nbsp" before A, then five &nbsp; and
     * "<br>2.&nbsp;&nbsp" before B.
     */
    val adviceEmail: String
        get() {
            val sb = StringBuilder(if (null != text) text!!.length else 64)
            val lastTag = Tag()
            lastTag.start = 0
            var lastTagIndex = 0
            val tagStack = Stack<Tag>()
            var lvl = 0
            var ord = 0
            while (true) {
                val tag = getNextTag(if (null != text) text!! else "", lastTagIndex)
                if (tag.start >= 0) {
                    sb.append(if (null == text) null else text!!.substring(lastTagIndex, tag.start))
                    if ("ol" == tag.name) {
                        ord = 1
                        ++lvl
                        sb.append("<br>")
                        tagStack.push(tag)
                    } else if ("li" == tag.name) {
                        // An li must sit inside an ol or ul, because peek on an empty stack throws
                        // EmptyStackException.
                        if ("ol" == tagStack.peek().name) {
                            addTabs(sb, lvl)

                            sb.append("<br>")
                            sb.append(ord)
                            sb.append(".&nbsp;&nbsp")
                            ord++
                        } else {
                            sb.append("<br>")
                            addTabs(sb, lvl)
                            sb.append("&bull;&nbsp;&nbsp;")
                        }
                    } else if ("ul" == tag.name) {
                        ++lvl
                        tagStack.push(tag)
                    } else if ("/li" == tag.name) {
                        // closing list items produce no output
                    } else if ("/ul" == tag.name) {
                        tagStack.pop()
                        --lvl
                    } else if ("/ol" == tag.name) {
                        tagStack.pop()
                        --lvl
                    } else {
                        // Any other tag is copied with its lowercased content, so "<B>" becomes
                        // "<b>". Attributes stay, since the name is everything between the angle
                        // brackets.
                        sb.append("<" + tag.name + ">")
                    }
                    lastTagIndex = tag.end + 1
                } else {
                    // The text after the last tag is copied as it is.
                    sb.append(if (null == text) "" else text!!.substring(lastTagIndex))
                    break
                }
            }
            return sb.toString()
        }

    /**
     * Finds the first '<' at or after start and the first '>' after it. For example, "a<b>c"
     * searched from 0 gives start 1, end 3 and name "b". A start of -1 means no tag remains.
     */
    private fun getNextTag(src: String, start: Int): Tag {
        val rtn = Tag()
        rtn.start = src.indexOf("<", start)
        if (rtn.start > -1) {
            rtn.end = src.indexOf(">", rtn.start)
            if (rtn.end > rtn.start) {
                rtn.name = src.substring(rtn.start + 1, rtn.end).lowercase(Locale.getDefault())
                if (rtn.name.startsWith("/")) {
                    rtn.closing = true
                }
            } else {
                // A '<' that no '>' follows starts no tag.
                rtn.start = -1
            }
        }

        return rtn
    }

    /**
     * Five &nbsp; per level, e.g. lvl 2 appends ten and lvl 0 appends nothing.
     */
    private fun addTabs(sb: StringBuilder, lvl: Int) {
        for (i in 0 until lvl) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
        }
    }

    var title: String? = null
    var text: String? = null
    var footer: String? = null

    /**
     * This block must stay after the declarations of title, text and footer, whose null
     * initializers would otherwise run after fromJSON and erase the parsed values.
     */
    init {
        fromJSON(jso)
    }


    private inner class Tag {
        var start = -1
        var end = -1
        var closing = false
        var name: String = ""

        fun length(): Int {
            return end - start
        }

    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso);
            // This runs after fromJSONShallow so it sees the loaded text. Because rendering reads
            // text later, getAdjustedText matches dosage names against the rewritten spelling.
            text = text?.replace("Ibuprofeno", "Ibuprofén")
            text = text?.replace("ibuprofeno", "ibuprofén")
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
