package model

/** The collector's service configuration (CollectorState.serviceConfig). */
class ServiceConfig
