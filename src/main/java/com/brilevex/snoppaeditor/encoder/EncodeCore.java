package com.brilevex.snoppaeditor.encoder;

/**
 * The M2's recording encode cores share the ATOM2's base: muxer listener, pause and resume.
 */
public class EncodeCore extends com.brilevex.atom2.encoder.EncodeCore {
}
