package ui.grouping

// 查询类型：全部、仅视频和仅图片
private const val QUERY_TYPE_ALL = 1
private const val QUERY_TYPE_VIDEO = 2
private const val QUERY_TYPE_IMAGE = 3

/**
 * One argument fills the _data pattern; media_type 1 and 3 are MediaStore image and video.
 */
private const val SELECTION = "_data like ? AND (media_type=1 OR media_type=3)"

// 排序
private const val SORT_ORDER = "date_added desc"
