package com.galvedor.prop;

/**
 * The container of a {@link TextTableReference}, told when it resolves or breaks.
 */
public interface ITextTableReferenceOwner {

	/**
	 * @param propIdent the name of the reference property
	 */
	void onResolved(Atom propIdent, TextTable resolution);

	/**
	 * @param reference the text table the reference named before
	 */
	void onBroken(Atom propIdent, TextTable reference);
}
