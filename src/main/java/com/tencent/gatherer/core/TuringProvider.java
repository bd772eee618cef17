package com.tencent.gatherer.core;

/**
 * The Turing device-risk part, registered with GathererCoreContext by TAIDSDK.init; it offers no
 * value yet.
 */
public interface TuringProvider {
}
