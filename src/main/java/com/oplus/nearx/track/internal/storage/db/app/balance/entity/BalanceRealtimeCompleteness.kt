package com.oplus.nearx.track.internal.storage.db.app.balance.entity

/** The counts of one minute's REALTIME events. */
class BalanceRealtimeCompleteness : BalanceCompleteness()
