package com.alnelin.acspider.im;

/**
 * Desc : IM消息
 */
public interface IMMessage {
}
