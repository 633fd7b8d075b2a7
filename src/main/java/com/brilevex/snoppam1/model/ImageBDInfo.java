package com.brilevex.snoppam1.model;

import java.io.Serializable;

/**
 * The "bdinfo" extra PreviewsActivity reads with its list; it carries nothing more.
 */
public class ImageBDInfo implements Serializable {
}
