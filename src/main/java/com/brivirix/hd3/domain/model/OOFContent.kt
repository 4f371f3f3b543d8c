package com.brivirix.hd3.domain.model

import com.brivirix.hd3.domain.entity.OOFContentEntity

/**
 * The out-of-office settings as the Settings command read them from the server; the caller gets
 * them as the entity it stores.
 */
class OOFContent : OOFContentEntity()
