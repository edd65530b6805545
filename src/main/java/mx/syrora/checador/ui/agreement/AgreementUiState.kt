/*
 * Holds the agreement screen's state as immutable values: two optional documents, their two
 * checkbox flags, and loading, busy, error and completion status; defaults describe a screen still
 * loading.
 */
package mx.syrora.checador.ui.agreement

import mx.syrora.checador.domain.model.AgreementDoc

data class AgreementUiState(
    val loading: Boolean = true,
    val labor: AgreementDoc? = null,
    val privacy: AgreementDoc? = null,
    val laborChecked: Boolean = false,
    val privacyChecked: Boolean = false,
    val legalDraft: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
)
