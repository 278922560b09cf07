/*
 * Receives bridge client callbacks and turns each one into a new copy of
 * VoiceForegroundService.state, published through owner.publish. Each handler reads the current
 * state value, copies it with the changed fields, and publishes it; some handlers also refresh the
 * notification, hold the wake lock or pass policy to the owner. Audio packets go to owner.audio
 * before any UI work. The UI speaker entry is throttled per speaker through
 * owner.speakerUiLastPublishMs. Names cached in owner.speakerNames by metadata callbacks feed
 * later speaker entries. A disconnect only completes the shared deferred, and the first completion
 * wins.
 */
package site.selvono.voice.service

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred

import site.selvono.voice.model.SpeakerState
import site.selvono.voice.model.VoicePhase
import site.selvono.voice.model.VoicePolicyState
import site.selvono.voice.model.VoiceSession
import site.selvono.voice.network.BridgeClient

/**
 * Turns bridge callbacks into published state. connectedOnce is shared with whoever created it, so
 * the write here is visible to it.
 */
internal class VoiceBridgeListener(
    private val owner: VoiceForegroundService,
    private val connectedOnce: AtomicBoolean,
    private val session: VoiceSession,
    private val disconnected: CompletableDeferred<String>
) : BridgeClient.Listener {
    /**
     * Reaching ready sets voiceConnected and connectedSinceMs to now. The status text and the
     * notification text that follow it both read staffMuted again from the current state.
     */
    override fun onReady(platform: String) {
        // Phase and status text both follow policy.staffMuted. Reaching ready also clears any
        // earlier error.
        owner.publish(
            VoiceForegroundService.state.value.copy(
                phase = if (VoiceForegroundService.state.value.policy.staffMuted) VoicePhase.MUTED else VoicePhase.VOICE_READY,
                voiceConnected = true,
                connectedSinceMs = System.currentTimeMillis(),
                platform = platform,
                statusText = if (VoiceForegroundService.state.value.policy.staffMuted) {
                    "Conectado · silenciado por moderación"
                } else {
                    "Conectado"
                },
                networkType = owner.currentNetworkType(),
                error = ""
            )
        )
        // This is set only after the ready state is published, and nothing here resets it.
        connectedOnce.set(true)
        // The wake lock is taken on ready; nothing in this class releases it.
        owner.setCallWakeLock(true)
        owner.updateNotification(
            if (VoiceForegroundService.state.value.policy.staffMuted) {
                "Conectado · micrófono silenciado"
            } else {
                "Conectado · ${session.playerName}"
            }
        )
    }

    override fun onAudio(
        speaker: UUID,
        mode: Int,
        sequence: Long,
        distanceFactor: Float,
        opus: ByteArray
    ) {
        // Every packet is forwarded, including ones whose UI update is skipped below. If no audio
        // engine exists, the packet is dropped by the safe call.
        owner.audio?.offerAudio(speaker, mode, sequence, distanceFactor, opus)
        val now = System.currentTimeMillis()
        // Speaker UI updates are throttled to one per 100 ms per speaker
        if (now - (owner.speakerUiLastPublishMs[speaker] ?: 0L) >= 100L) {
            // A speaker with no entry compares against 0L, so its first packet always publishes.
            // Example: packets at 1000, 1050 and 1120 ms publish at 1000, skip 1050 (50 < 100) and
            // publish at 1120 (120 ≥ 100). The time is stored only when a publish happens.
            owner.speakerUiLastPublishMs[speaker] = now
            // Speakers are keyed by the UUID string, the same key the settings store uses for
            // per-speaker volume and mute. Map plus replaces any earlier entry. displayName stays
            // empty until metadata has arrived.
            val key = speaker.toString()
            val current = VoiceForegroundService.state.value
            owner.publish(
                current.copy(
                    speakers = current.speakers + (key to SpeakerState(
                        uuid = key,
                        displayName = owner.speakerNames[speaker].orEmpty(),
                        mode = mode,
                        volume = owner.settingsStore.speakerVolume(key),
                        mutedForMe = owner.settingsStore.speakerMuted(key),
                        distanceFactor = distanceFactor,
                        lastSequence = sequence
                    ))
                )
            )
        }
    }

    override fun onSpeakerMetadata(speaker: UUID, name: String) {
        // The name is trimmed, then cut to 48 characters. A blank result makes the ifBlank lambda
        // return from this whole function, so no cache entry or publish happens.
        val clean = name.trim().take(48).ifBlank { return }
        // The name is cached even for a speaker not yet in state, so the next published onAudio
        // entry uses it.
        owner.speakerNames[speaker] = clean
        val key = speaker.toString()
        val current = VoiceForegroundService.state.value
        // Only an existing speaker entry is renamed; unknown speakers are not added here.
        current.speakers[key]?.let {
            owner.publish(current.copy(speakers = current.speakers + (key to it.copy(displayName = clean))))
        }
    }

    override fun onDisconnected(reason: String) {
        // Only the first reason completes the deferred; later calls have no effect.
        disconnected.complete(reason)
    }

    override fun onPing(ms: Int) {
        val current = VoiceForegroundService.state.value
        // Each ping also refreshes the network type shown in state.
        owner.publish(current.copy(pingMs = ms, networkType = owner.currentNetworkType()))
    }

    override fun onPolicy(policy: BridgeClient.PolicyState) {
        // The arguments are positional, so their order must match the VoicePolicyState constructor
        // parameters.
        owner.applyRuntimePolicy(
            VoicePolicyState(
                policy.voiceEnabled,
                policy.proximityEnabled,
                policy.groupsEnabled,
                policy.createGroupsEnabled,
                policy.staffMuted,
                policy.blocked,
                policy.gainMode,
                policy.staffGainDb
            )
        )
    }

    override fun onGroupState(group: BridgeClient.GroupState) {
        // JOINED and LEFT/NONE replace the group fields and clear both errors. The status text
        // changes only while voiceConnected is true. Any other state string counts as a failure
        // and leaves the group fields as they are.
        when (group.state) {
            "JOINED" -> {
                val current = VoiceForegroundService.state.value
                owner.publish(
                    current.copy(
                        activeGroupUuid = group.groupUuid,
                        activeGroupName = group.name,
                        activeGroupType = group.type,
                        groupOperationError = "",
                        error = "",
                        statusText = if (current.voiceConnected) "Conectado · Grupo ${group.name}" else current.statusText
                    )
                )
                owner.refreshNotification()
            }
            "LEFT", "NONE" -> {
                val current = VoiceForegroundService.state.value
                owner.publish(
                    current.copy(
                        activeGroupUuid = "",
                        activeGroupName = "",
                        activeGroupType = "",
                        groupOperationError = "",
                        error = "",
                        statusText = if (current.voiceConnected) "Conectado · Proximidad" else current.statusText
                    )
                )
                owner.refreshNotification()
            }
            else -> {
                // A blank error becomes "GROUP_ERROR", so the UI never shows an empty failure.
                owner.publish(
                    VoiceForegroundService.state.value.copy(
                        groupOperationError = group.error.ifBlank { "GROUP_ERROR" },
                        error = group.error.ifBlank { "GROUP_ERROR" }
                    )
                )
            }
        }
    }
}
