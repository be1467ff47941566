/*
 * STAND-IN for the maker's document library, which can't be had here: only what sg-upgrade-tool calls.
 */
package com.lanrinix.codova.documents;

/**
 * A structured document that DocWriter can write.
 */
public interface Document {
}
