package com.velvetro.ccframework.ccapi.model.data

/**
 * A row of the content version picker: the label shown and the version it selects. At most one
 * row, the one matching ver.json, is selected.
 */
class VersionRow(var displayName: String, val version: CCAPIDataVer) {
    var isSelected: Boolean = false
}
