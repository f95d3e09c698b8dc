package com.velvetro.ccframework.adapter.cc.dmenu

/**
 * A row of a dynamic menu list: a section header, a menu element or a section footer.
 */
interface DynamicMenuRow {

    enum class RowType {
        HEADER, ROW, FOOTER
    }

    val rowType: RowType

    /** Stable id of the row, used as the adapter's item id. */
    val id: Long

    /** Text the row shows. */
    val rowTitle: String

    /** Short tag for the row's view type, such as "HL", "HC", "R" or "F". */
    val rowTag: String
}
