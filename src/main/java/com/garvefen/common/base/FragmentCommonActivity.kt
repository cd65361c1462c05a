/*
 * A concrete subclass of NewBaseActivity that adds no behaviour.
 */
package com.garvefen.common.base

class FragmentCommonActivity : NewBaseActivity() {
}
