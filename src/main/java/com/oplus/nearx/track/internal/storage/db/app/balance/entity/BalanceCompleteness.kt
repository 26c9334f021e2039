package com.oplus.nearx.track.internal.storage.db.app.balance.entity

/** The events of one minute uploaded on time (TIMING), and how many were recorded. */
open class BalanceCompleteness(var _id: Long = 0, var minute: Long = 0, var uploadCount: Long = 0, var recordCount: Long = 0)
