package com.rallaria.pandora.srp;

/**
 * A texture owner handed to ScreenRecordAssistant.updateTexture; the recorder calls nothing on it.
 */
public interface ITextureReleasable {
}
