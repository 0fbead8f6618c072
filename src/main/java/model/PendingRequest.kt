package model

/** A collection request still waiting for its answer (kept in CollectorState.pendingRequests). */
class PendingRequest
