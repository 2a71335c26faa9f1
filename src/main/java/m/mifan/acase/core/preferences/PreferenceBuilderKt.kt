/*
 * These are the "ui" type strings matched against JSON preference entries, and PreferenceBuilder
 * skips the value lookup for UIHeader and UIAction.
 */
package m.mifan.acase.core.preferences

const val UIHeader = "UIHeader"
const val UISwitch = "UISwitch"
const val UIList = "UIList"
const val UIInput = "UIInput"
const val UISeekBar = "UISeekBar"
const val UIAction = "UIAction"
//出厂化
const val UIReset = "UIReset"
//关于
const val UIAbout = "UIAbout"
//存储
const val UIStorage = "UIStorage"
//格式化SD卡
const val UISDFormat = "UISDFormat"
//手动升级
const val UIUpload = "UIUpload"


const val UIText = "UIText"
