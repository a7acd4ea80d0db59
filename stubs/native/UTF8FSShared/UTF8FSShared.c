/*
 * Stands in for the merge database library "UTF8FSShared" that MRG_TMDB loads before "mdbjbltin"; it is
 * empty: stubs/native/mdbjbltin holds the merge database.
 */
