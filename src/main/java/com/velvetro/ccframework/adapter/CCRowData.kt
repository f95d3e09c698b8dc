/*
 * Holds one list row: display text, a numeric id, section and command flags, a glyph or image
 * name, nesting level, search keys, child rows and an attached object. Constructors set the text
 * and id, and the setters return this so calls can be chained after construction. The adapters in
 * this package read id for item ids and isSection to pick the header or ordinary row layout.
 */
package com.velvetro.ccframework.adapter

import com.velvetro.ccframework.symptomchecker.data.content.SCCategory

class CCRowData {
    protected var imageName: String? = null
    protected var section: Boolean = false
    protected var command: Boolean = false
    protected var glyphId: Int = 0
    protected var level: Int = 0
    /**
     * Keys live in a plain list, so adding the same key twice stores it twice.
     */
    protected var keys: MutableList<String> = ArrayList()
    protected var redLabel: Boolean = false
    protected var subText: String = ""
    protected var disclosure: String? = null
    /**
     * Readable from anywhere but writable only from inside the class, so text is fixed after
     * construction.
     */
    var text: String? = ""
        protected set(text) {
            field = text
        }
    protected var subrows: MutableList<CCRowData> = ArrayList()
    protected var obj: Any? = null

    var id: Int = 0
    var icon: String? = null
    var pos: Int? = null
    var rank: Int = 0
    var relatedObj: Any? = null

    /**
     * The id is text.hashCode(), so two rows built from the same text, such as "Fever" and
     * "Fever", share an id; null text leaves the id at 0.
     */
    constructor(text: String?) {
        this.text = text
        if (text != null) {
            id = text.hashCode()
        }
    }

    constructor(text: String, id: Int) {
        this.text = text
        this.id = id
    }

    constructor(text: String, id: Int, section: Boolean) {
        this.text = text
        this.id = id
        this.section = section
    }

    constructor(text: String, id: Int, imageName: String) {
        this.text = text
        this.id = id
        this.imageName = imageName
    }

    /**
     * The category is kept as the row's object and comes back through getObject.
     */
    constructor(text: String, id: Int, c: SCCategory) {
        this.text = text
        this.id = id
        this.obj = c
    }

    constructor(text: String, id: Int, glyphId: Int) {
        this.text = text
        this.id = id
        this.glyphId = glyphId
    }

    constructor(text: String, id: Int, glyphId: Int, level: Int) {
        this.text = text
        this.id = id
        this.glyphId = glyphId
        this.level = level
    }

    fun setSection(section: Boolean): CCRowData {
        this.section = section
        return this
    }

    fun isSection(): Boolean {
        return section
    }

    fun isCommand(): Boolean {
        return command
    }

    fun setCommand(command: Boolean): CCRowData {
        this.command = command
        return this
    }

    fun setGlyphId(value: Int): CCRowData {
        this.glyphId = value
        return this
    }

    fun setImageName(value: String): CCRowData {
        this.imageName = value
        return this
    }

    fun setLevel(value: Int): CCRowData {
        this.level = value
        return this
    }

    fun addSubRow(subrow: CCRowData) {
        subrows.add(subrow)
    }
    fun addKey(key: String) {
        keys.add(key)
    }
    fun hasKey(key: String): Boolean {
        return keys.contains(key)
    }
    /**
     * Compares keyPart with each stored key for full string equality, the same test hasKey uses.
     */
    fun matchKey(keyPart: String): Boolean {
        return keys.contains(keyPart)
    }

    fun setRedLabel(value: Boolean): CCRowData {
        this.redLabel = value
        return this
    }

    fun setSubText(value: String): CCRowData {
        this.subText = value
        return this
    }

    /**
     * Returns the backing list itself, so later addSubRow calls show up to anyone holding the
     * result.
     */
    fun getSubRows(): List<CCRowData> {
        return subrows
    }
    fun setDisclosure(value: String): CCRowData {
        this.disclosure = value
        return this
    }

    fun setObject(o: Any): CCRowData {
        this.obj = o
        return this
    }

    fun getObject(): Any? {
        return obj
    }


}
