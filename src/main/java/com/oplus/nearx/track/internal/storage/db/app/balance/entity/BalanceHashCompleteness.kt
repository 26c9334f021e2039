package com.oplus.nearx.track.internal.storage.db.app.balance.entity

/** The counts of one minute's HASH events. */
class BalanceHashCompleteness : BalanceCompleteness()
