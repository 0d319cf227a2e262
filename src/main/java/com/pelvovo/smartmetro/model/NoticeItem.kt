package com.pelvovo.smartmetro.model

import com.pelvovo.smartmetro.Util.TimeUtil
import com.pelvovo.smartmetro.common.MessageType

/**
 * All setters are private, so values come only from a constructor; whatever a constructor skips
 * keeps the default below.
 */
class NoticeItem {
    var code = -1
        private set
    var title = ""
        private set
    var text = ""
        private set
    var imageUrl = ""
        private set
    var type = MessageType.未知
        private set
    var time = ""
        private set
    var jumpUrl = ""
        private set
    var orderable = false
        private set
    var orderCode = ""
        private set
    var timeInvalidMillis = -1L
        private set
    var dot = ""
        private set

    /**
     * @param code         消息代码
     * @param imageUrl     图片链接url
     * @param title        标题
     * @param text         消息文字
     * @param time         消息时间
     * @param type         消息类型
     * @param jumpUrl      跳转链接url
     * @param timeInvalid  超期时间
     */
    constructor(code: Int, title: String, text: String, imageUrl: String, time: String, type: MessageType, jumpUrl: String, timeInvalid: String) {
        this.code = code
        this.imageUrl = imageUrl
        this.title = title
        this.text = text
        this.time = time
        this.type = type
        this.jumpUrl = jumpUrl
        // Only this constructor fills timeInvalidMillis; notices built by the other two keep -1L.
        timeInvalidMillis = TimeUtil.parseTimeMillis(timeInvalid)
    }

    /**
     *
     * @param code         消息代码
     * @param imageUrl     图片链接url
     * @param title        标题
     * @param text         消息文字
     * @param time         消息时间
     * @param type         消息类型
     * @param jumpUrl      跳转链接url
     */
    constructor(code: Int, title: String, text: String, imageUrl: String, time: String, type: MessageType, jumpUrl: String, orderable: Boolean, orderCode: String) {
        this.code = code
        this.imageUrl = imageUrl
        this.title = title
        this.text = text
        this.time = time
        this.type = type
        this.jumpUrl = jumpUrl
        // orderable and orderCode are set only here; the other constructors leave false and an
        // empty string.
        this.orderable = orderable
        this.orderCode = orderCode
    }

    /**
     * No code parameter: code stays -1, and dot is set only by this constructor.
     */
    constructor(title: String, text: String, imageUrl: String, time: String, dot: String, type: MessageType) {
        this.imageUrl = imageUrl
        this.title = title
        this.text = text
        this.time = time
        this.type = type
        jumpUrl = ""
        this.dot = dot
    }
}
