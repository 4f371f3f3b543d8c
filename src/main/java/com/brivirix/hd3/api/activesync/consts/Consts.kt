package com.brivirix.hd3.api.activesync.consts

// Active Sync Standard Constant Value
const val INITIAL_SYNC_KEY = "0"
