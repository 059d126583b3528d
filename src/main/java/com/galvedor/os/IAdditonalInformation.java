package com.galvedor.os;

/**
 * Supplies the information of the running code that {@link OSSystemInfo} keeps with
 * each history entry.
 *
 * @param <INFO> the information: immutable, or a copy that stays as it was when collected
 */
public interface IAdditonalInformation<INFO> {

	/**
	 * @return the information now; may be null
	 */
	INFO getAdditionalInformation();
}
