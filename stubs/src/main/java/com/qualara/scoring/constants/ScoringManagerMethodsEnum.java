// Stand-in for the scoring service's ScoringManager notification types (host program, not
// available here): each notification's type is the name of one of these constants.
package com.qualara.scoring.constants;

/**
 * Types of the notifications the ScoringManager MBean sends.
 */
public enum ScoringManagerMethodsEnum
{
    /** The service synchronized its configurations; user data is a text. */
    synchronize,
    /** A periodic timer tick. */
    timer,
    /** A repository change; user data is a map with RESOURCE_ID, RESOURCE_LABEL and ACTION_TYPE. */
    event,
    /** A configuration must be refreshed; user data is the resource URI. */
    refresh,
    /** A repository import finished. */
    repositoryImport
}
