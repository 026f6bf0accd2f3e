/*
 * Runs a flocking simulation of a fixed pool of motes inside a field measured in dp, and updates
 * each mote's position, life stage and glow values once per step. The host calls resize with the
 * field size; the first positive size seeds every slot and can settle the field. setPointerTarget
 * feeds pointer positions as fractions, and step advances time. Each step eases the smoothed
 * pointer, may spawn a newborn into a free slot, then takes each living mote through lifecycle,
 * state machine, summed forces, integration, trail, flash and glow. Entries of the motes array are
 * reused rather than replaced, and links between motes store a slot plus a generation so they stop
 * matching once a slot is reused.
 */
package space.pritezo.desktop

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * moteCount fixes the pool size for the life of the field. randomSeed feeds the single Random used
 * for the noise grid, for seeding and births, and for every behavioural roll.
 */
class MoteField(
    moteCount: Int = 96,
    randomSeed: Long = 4242L,
) {
    private val random = Random(randomSeed)

    /**
     * Each Mote gets its array index as its slot, so motes[mote.slot] finds it again; partner,
     * parent and friend links store these slots.
     */
    val motes = Array(moteCount) { slot -> Mote(slot) }

    /**
     * Simulation time wrapped at 64 seconds, so the float stays small over long runs; it is
     * readable from outside but the simulation itself doesn't use it.
     */
    var twinkleSeconds = 0f
    private set

    /**
     * Scales thrust, top speed, heading noise and turn rate. The setter maps a 0..1 fraction onto
     * 1.4..3.2, so a sanitized 0.5 gives 2.3; the initial 2.3 is stored directly and bypasses the
     * setter.
     */
    var energy = 2.3f
        set(value) {
            field = 1.4f + value.sanitizedFraction() * 1.8f
        }

    /**
     * Stays zero until the first positive resize; step returns at once while either side is zero.
     */
    var widthDp = 0f
    private set

    var heightDp = 0f
    private set

    /**
     * Ranges from 0 to 1. Fast pointer movement sets it to 1, and it then falls linearly to 0 over
     * 3.5 s; it scales the pointer pull and lets explorers aim near the pointer.
     */
    var pointerAttention = 0f
    private set

    /**
     * A 64×64 grid of values in 0..1, filled once from the seeded Random; valueNoise samples it to
     * drive heading drift.
     */
    private val noiseGrid = FloatArray(NoiseGrid * NoiseGrid) { random.nextFloat() }

    /**
     * The smoothed pointer and its target, both as fractions of the field; advancePointer eases
     * the first pair toward the second.
     */
    private var pointerFractionX = 0.5f
    private var pointerFractionY = 0.5f
    private var pointerTargetFractionX = 0.5f
    private var pointerTargetFractionY = 0.5f

    /**
     * Sum of |dx|+|dy| of target moves, in field fractions, and the seconds over which it built
     * up; renewPointerAttention turns the two into a speed.
     */
    private var pointerDisplacementSinceCheck = 0f
    private var pointerMovementSeconds = 0f

    private var birthCountdown = BirthIntervalSeconds

    /**
     * Non-positive sizes are ignored. The first valid call stores the size, seeds every slot and
     * can settle the field. Later calls with a new size stretch positions instead of reseeding:
     * going from 400×300 to 800×300 doubles each x and leaves each y unchanged.
     */
    fun resize(widthDp: Float, heightDp: Float, settleWhenSeeded: Boolean) {
        if (widthDp <= 0f || heightDp <= 0f) return

        if (this.widthDp <= 0f) {
            this.widthDp = widthDp
            this.heightDp = heightDp
            seed()
            if (settleWhenSeeded) settle()
            return
        }

        if (widthDp == this.widthDp && heightDp == this.heightDp) return

        // The ratios are taken against the old size before it is overwritten, so these lines must
        // stay in this order.
        val scaleX = widthDp / this.widthDp
        val scaleY = heightDp / this.heightDp
        this.widthDp = widthDp
        this.heightDp = heightDp
        rescale(scaleX, scaleY)
    }

    /**
     * Stores the target as a sanitized fraction and adds the Manhattan distance from the previous
     * target to the displacement total. The smoothed pointer only catches up during step.
     */
    fun setPointerTarget(fractionX: Float, fractionY: Float) {
        val x = fractionX.sanitizedFraction()
        val y = fractionY.sanitizedFraction()
        pointerDisplacementSinceCheck +=
            abs(x - pointerTargetFractionX) + abs(y - pointerTargetFractionY)
        pointerTargetFractionX = x
        pointerTargetFractionY = y
    }

    /**
     * Frame time is clamped to 1/20 s, so a long stall advances the field by at most 0.05 s. The
     * pointer and births are updated before the mote loop, so every mote in this step sees the
     * same pointer, and a newborn is stepped in the same frame.
     */
    fun step(dtSeconds: Float) {
        if (widthDp <= 0f || heightDp <= 0f) return

        val dt = dtSeconds.coerceIn(0f, MaxStepSeconds)
        if (dt <= 0f) return

        twinkleSeconds = (twinkleSeconds + dt) % TwinkleWrapSeconds

        advancePointer(dt)
        advanceBirths(dt)

        for (mote in motes) {
            if (!mote.alive) continue
            stepMote(mote, dt)
        }
    }

    /**
     * Runs 120 steps of the largest size, about 6 simulated seconds, so a freshly seeded field
     * starts in motion instead of at zero velocity.
     */
    fun settle() {
        repeat(SettleFrames) { step(MaxStepSeconds) }
    }

    /**
     * Places every slot as a mature mote at least 60 dp inside the edges. With a width of 800, x
     * falls in 60..740. When a side is 120 dp or less, the range is coerced to 1 dp, so every mote
     * sits near 60 on that axis.
     */
    private fun seed() {
        for (mote in motes) {
            val x = 60f + random.nextFloat() * (widthDp - 120f).coerceAtLeast(1f)
            val y = 60f + random.nextFloat() * (heightDp - 120f).coerceAtLeast(1f)
            birth(mote, x, y, parentA = null, parentB = null, mature = true)
        }
    }

    /**
     * Scales positions, goals and the whole trail buffer, including stale entries and dead motes,
     * so trails stay aligned with their motes after a resize.
     */
    private fun rescale(scaleX: Float, scaleY: Float) {
        for (mote in motes) {
            mote.x *= scaleX
            mote.y *= scaleY
            mote.goalX *= scaleX
            mote.goalY *= scaleY

            // The trail holds x,y pairs, so even indices are scaled by scaleX and odd ones by
            // scaleY.
            var index = 0
            while (index < mote.trail.size) {
                mote.trail[index] *= scaleX
                mote.trail[index + 1] *= scaleY
                index += 2
            }
        }
    }

    /**
     * Resets every per-mote field for a new life in this slot. Bumping generation first
     * invalidates any stored link that still names this slot with the old generation. Seeded
     * (mature) motes start fully visible, with a random age up to 60 s and a cooldown of 0..20 s.
     * Newborns start invisible, at age 0, with a 25 s cooldown.
     */
    private fun birth(
        mote: Mote,
        x: Float,
        y: Float,
        parentA: Mote?,
        parentB: Mote?,
        mature: Boolean,
    ) {
        mote.generation += 1
        mote.alive = true

        mote.x = x
        mote.y = y
        mote.velocityX = 0f
        mote.velocityY = 0f
        mote.heading = random.nextFloat() * (PI * 2).toFloat()
        mote.noiseCursor = 0f
        // Random offsets into the noise grid, so motes don't share one heading drift.
        mote.noiseOffsetX = random.nextFloat() * NoiseGrid
        mote.noiseOffsetY = random.nextFloat() * NoiseGrid

        mote.heat = inheritedHeat(parentA, parentB)
        mote.heatBucket = heatBucketFor(mote.heat)

        mote.kind = inheritedKind(parentA, parentB)
        applyTemperament(mote)

        mote.sizeDp = 9f + random.nextFloat() * 8f

        mote.age = if (mature) random.nextFloat() * 60f else 0f
        // Lifespan falls in 168..416 s, and the state timer starts with a wander stint of
        // 3.5..10.5 s.
        mote.lifespan = 168f + random.nextFloat() * 248f
        mote.fade = if (mature) 1f else 0f

        mote.state = MoteState.Wandering
        mote.stateSeconds = 0f
        mote.stateDuration = 3.5f + random.nextFloat() * 7f

        mote.twirlCountdown = 0f
        mote.courtSeconds = 0f
        mote.courtCooldown = if (mature) random.nextFloat() * 20f else 25f
        mote.partnerSlot = NoPartner

        // Only parentA is followed. Seeded and edge-spawned motes pass no parents, so they have no
        // parent link.
        mote.parentSlot = parentA?.slot ?: NoPartner
        mote.parentGeneration = parentA?.generation ?: 0
        mote.friendCount = 0
        // Staggers the first friend scan over 0..3 s.
        mote.friendScanCountdown = random.nextFloat() * 3f

        mote.hasGoal = false
        mote.goalCountdown = 0f

        mote.flashPhase = random.nextFloat()
        mote.flashPeriod = 6f + random.nextFloat() * 3f
        mote.flash = 0f

        // The constant is multiplied by an integer from 3 to 13, so the rate takes one of 11
        // discrete values.
        mote.breathRate = 0.09817477f * (3 + random.nextInt(11))
        mote.breathOffset = random.nextFloat() * (PI * 2).toFloat()
        mote.glowBase = 0.42f
        mote.glowScale = 1f

        // The ring buffer is emptied by resetting its head and fill count; the old coordinates
        // stay in the array.
        mote.trailLength = trailLengthFor(mote.kind)
        mote.trailHead = 0
        mote.trailFilled = 0
        mote.trailCountdown = 0f

        mote.forceX = 0f
        mote.forceY = 0f
    }

    /**
     * Frees the slot for freeSlot and clears its links and visible trail. Generation is kept, so
     * the next birth in this slot bumps it.
     */
    private fun retire(mote: Mote) {
        mote.alive = false
        mote.fade = 0f
        mote.friendCount = 0
        mote.partnerSlot = NoPartner
        mote.parentSlot = NoPartner
        mote.trailFilled = 0
    }

    /**
     * A mote with fewer than two parents gets a uniform heat. Otherwise one parent is picked at
     * random, and its heat is jittered by up to ±0.08 and clamped: a parent at 0.98 can give up to
     * 1.06, which clamps to 1.
     */
    private fun inheritedHeat(parentA: Mote?, parentB: Mote?): Float {
        if (parentA == null || parentB == null) return random.nextFloat()
        val chosen = if (random.nextBoolean()) parentA else parentB
        return (chosen.heat + (random.nextFloat() - 0.5f) * HueJitter).coerceIn(0f, 1f)
    }

    /**
     * With two parents, half the time the kind is copied from a random parent; otherwise it is
     * rolled fresh, which can still match a parent.
     */
    private fun inheritedKind(parentA: Mote?, parentB: Mote?): MoteKind {
        if (parentA != null && parentB != null && random.nextFloat() < 0.5f) {
            return if (random.nextBoolean()) parentA.kind else parentB.kind
        }
        return pickKind()
    }

    /**
     * The cumulative thresholds give 35% Socialite, 25% Explorer, 22.5% Loner and 17.5% Drifter.
     */
    private fun pickKind(): MoteKind {
        val roll = random.nextFloat()
        return when {
            roll < 0.35f -> MoteKind.Socialite
            roll < 0.60f -> MoteKind.Explorer
            roll < 0.825f -> MoteKind.Loner
            else -> MoteKind.Drifter
        }
    }

    /**
     * Draws social, restless and shy from ranges that depend on kind. Loners get social
     * 0.05..0.25, which is mostly under the 0.2 courtship cutoff, and shy 0.6..1.0. Drifters draw
     * all three from 0..1.
     */
    private fun applyTemperament(mote: Mote) {
        when (mote.kind) {
            MoteKind.Socialite -> {
                mote.social = 0.7f + random.nextFloat() * 0.3f
                mote.restless = 0.2f + random.nextFloat() * 0.4f
                mote.shy = 0.1f + random.nextFloat() * 0.4f
            }

            MoteKind.Loner -> {
                mote.social = 0.05f + random.nextFloat() * 0.2f
                mote.restless = 0.3f + random.nextFloat() * 0.4f
                mote.shy = 0.6f + random.nextFloat() * 0.4f
            }

            MoteKind.Explorer -> {
                mote.social = 0.3f + random.nextFloat() * 0.4f
                mote.restless = 0.7f + random.nextFloat() * 0.3f
                mote.shy = 0.2f + random.nextFloat() * 0.4f
            }

            MoteKind.Drifter -> {
                mote.social = random.nextFloat()
                mote.restless = random.nextFloat()
                mote.shy = random.nextFloat()
            }
        }
    }

    /**
     * Returns the lowest-index dead slot, or null when every slot is alive; edge spawns and
     * courtship births compete for it.
     */
    private fun freeSlot(): Mote? = motes.firstOrNull { !it.alive }

    /**
     * Tries one spawn every 0.45 s. When no slot is free the attempt is dropped but the countdown
     * still resets, so missed births don't pile up. Side values 0..3 choose the left, right, top
     * or bottom edge.
     */
    private fun advanceBirths(dt: Float) {
        birthCountdown -= dt
        if (birthCountdown > 0f) return
        birthCountdown = BirthIntervalSeconds

        val slot = freeSlot() ?: return

        val side = random.nextInt(4)
        birth(slot, edgeSpawnX(side), edgeSpawnY(side), null, null, mature = false)
    }

    /**
     * Sides 0 and 1 place x 30 dp from the left or right edge; sides 2 and 3 spread x over the
     * full width.
     */
    private fun edgeSpawnX(side: Int): Float = when (side) {
        0 -> 30f
        1 -> widthDp - 30f
        else -> random.nextFloat() * widthDp
    }

    /**
     * Sides 2 and 3 place y 30 dp from the top or bottom edge; sides 0 and 1 spread y over the
     * full height.
     */
    private fun edgeSpawnY(side: Int): Float = when (side) {
        2 -> 30f
        3 -> heightDp - 30f
        else -> random.nextFloat() * heightDp
    }

    private fun advancePointer(dt: Float) {
        // Easing that doesn't depend on frame rate: 0.0015^dt is the share of the gap left after
        // dt. At dt 0.05 about 72% remains, so the pointer closes about 28%; after one second only
        // 0.15% remains.
        val follow = 1f - PointerFollowPerSecond.pow(dt)
        pointerFractionX += (pointerTargetFractionX - pointerFractionX) * follow
        pointerFractionY += (pointerTargetFractionY - pointerFractionY) * follow

        // Renewal runs before the decay, so attention renewed in this step is already reduced by
        // dt/3.5.
        renewPointerAttention(dt)
        pointerAttention = (pointerAttention - dt / PointerAttentionCooldown).coerceAtLeast(0f)
    }

    // Attention is renewed only when the pointer moved fast enough over the last check window.
    private fun renewPointerAttention(dt: Float) {
        // With no movement since the last check the timer resets, so a still pointer can't
        // complete a window. Otherwise time builds up to 0.25 s, then speed is displacement over
        // elapsed seconds: moving 0.01 of the field in 0.25 s gives 0.04, above the 0.008
        // threshold.
        if (pointerDisplacementSinceCheck <= 0f) {
            pointerMovementSeconds = 0f
            return
        }

        pointerMovementSeconds += dt
        if (pointerMovementSeconds < PointerAttentionWindow) return

        if (pointerDisplacementSinceCheck / pointerMovementSeconds >= PointerAttentionSpeed) {
            pointerAttention = 1f
        }
        // Both totals reset after each full window, whether or not attention was renewed.
        pointerDisplacementSinceCheck = 0f
        pointerMovementSeconds = 0f
    }

    /**
     * The lifecycle step may retire the mote, so later steps are skipped for it. Forces are
     * cleared, then each behaviour adds its own share, and the total is integrated once. Each
     * behaviour checks the state itself, so most add nothing outside their own state.
     */
    private fun stepMote(mote: Mote, dt: Float) {
        advanceLifecycle(mote, dt)
        if (!mote.alive) return

        advanceStateMachine(mote, dt)

        mote.forceX = 0f
        mote.forceY = 0f

        applySteering(mote, dt)
        applyNeighbours(mote)
        applyFriendship(mote, dt)
        applyExplorerGoal(mote, dt)
        applyPointerPull(mote)
        applyCourtship(mote, dt)
        applyMargins(mote)

        integrate(mote, dt)
        advanceTrail(mote, dt)
        advanceFlash(mote, dt)
        updateGlow(mote)
    }

    /**
     * A Fading mote loses fade over 2.8 s and is retired at zero; it skips fade-in and the age
     * check. Otherwise fade climbs to 1 over 2 s. Outliving the lifespan drops only this side of a
     * partner link, so the partner's mutual check then fails and it goes back to wandering.
     */
    private fun advanceLifecycle(mote: Mote, dt: Float) {
        mote.age += dt
        if (mote.courtCooldown > 0f) mote.courtCooldown -= dt

        if (mote.state == MoteState.Fading) {
            mote.fade -= dt / DeathDissolveSeconds
            if (mote.fade <= 0f) retire(mote)
            return
        }

        if (mote.fade < 1f) {
            mote.fade = (mote.fade + dt / BirthPopInSeconds).coerceAtMost(1f)
        }

        if (mote.age > mote.lifespan) {
            mote.state = MoteState.Fading
            mote.partnerSlot = NoPartner
        }
    }

    /**
     * When the timer runs out, Wandering rolls a new state and Resting or Darting return to
     * Wandering. Courting and Fading pin the timer at its limit, so they never end here: courtship
     * ends in applyCourtship and fading in advanceLifecycle.
     */
    private fun advanceStateMachine(mote: Mote, dt: Float) {
        mote.stateSeconds += dt
        if (mote.stateSeconds <= mote.stateDuration) return

        when (mote.state) {
            MoteState.Wandering -> chooseNextWanderState(mote)
            MoteState.Resting, MoteState.Darting -> returnToWander(mote)
            MoteState.Courting -> mote.stateSeconds = mote.stateDuration
            MoteState.Fading -> mote.stateSeconds = mote.stateDuration
        }
    }

    /**
     * Rest and dart chances grow with calm and restlessness respectively, and Loners get an extra
     * 0.18 rest chance. For restless 0.5, a non-Loner rests below 0.15, darts below 0.31, and
     * otherwise tries to court, falling back to another wander of 3.5..10.5 s.
     */
    private fun chooseNextWanderState(mote: Mote) {
        mote.stateSeconds = 0f

        val lonerRest = if (mote.kind == MoteKind.Loner) 0.18f else 0f
        val restChance = 0.30f * (1f - mote.restless) + lonerRest
        val dartChance = 0.32f * mote.restless

        val roll = random.nextFloat()
        when {
            roll < restChance -> {
                mote.state = MoteState.Resting
                mote.stateDuration = 2f + random.nextFloat() * 5f
            }

            roll < restChance + dartChance -> {
                mote.state = MoteState.Darting
                mote.stateDuration = 0.4f + random.nextFloat() * 0.5f
            }

            else -> {
                if (tryBeginCourtship(mote)) return
                mote.stateDuration = 3.5f + random.nextFloat() * 7f
            }
        }
    }

    private fun returnToWander(mote: Mote) {
        mote.state = MoteState.Wandering
        mote.partnerSlot = NoPartner
        mote.stateSeconds = 0f
        mote.stateDuration = 3.5f + random.nextFloat() * 7f
    }

    /**
     * Needs social above 0.2, no cooldown, and a roll under 0.15 + 0.55×social (0.59 at social
     * 0.8). Links are written both ways with generations so livingPartner can verify them. Only
     * the partner's stateSeconds is reset, because chooseNextWanderState already reset the
     * initiator's.
     */
    private fun tryBeginCourtship(mote: Mote): Boolean {
        if (mote.social <= 0.2f) return false
        if (mote.courtCooldown > 0f) return false
        if (random.nextFloat() >= 0.15f + mote.social * 0.55f) return false

        val partner = nearestCourtCandidate(mote) ?: return false

        mote.state = MoteState.Courting
        partner.state = MoteState.Courting

        mote.partnerSlot = partner.slot
        mote.partnerGeneration = partner.generation
        partner.partnerSlot = mote.slot
        partner.partnerGeneration = mote.generation

        mote.courtSeconds = 0f
        partner.courtSeconds = 0f
        partner.stateSeconds = 0f
        return true
    }

    // Friends count as four times closer when choosing a partner.
    private fun nearestCourtCandidate(mote: Mote): Mote? {
        // Only candidates within 300 dp beat the starting bound. With the friend discount a friend
        // qualifies up to 600 dp: a friend at 500 dp scores 62,500 against 90,000. On a tie the
        // earlier slot wins.
        var best: Mote? = null
        var bestScore = 300f * 300f

        for (candidate in motes) {
            if (!isCourtCandidate(mote, candidate)) continue

            var score = squaredDistance(mote, candidate)
            if (isFriend(mote, candidate)) score *= 0.25f

            if (score < bestScore) {
                bestScore = score
                best = candidate
            }
        }
        return best
    }

    /**
     * Applies to the candidate the same social and cooldown checks as the initiator, and also
     * requires it to be alive and wandering.
     */
    private fun isCourtCandidate(mote: Mote, candidate: Mote): Boolean {
        return candidate !== mote &&
            candidate.alive &&
            candidate.state == MoteState.Wandering &&
            candidate.courtCooldown <= 0f &&
            candidate.social > 0.2f
    }

    /**
     * A match needs both slot and generation, so a reused slot holding a newer mote doesn't count
     * as the old friend.
     */
    private fun isFriend(mote: Mote, other: Mote): Boolean {
        for (index in 0 until mote.friendCount) {
            if (mote.friendSlots[index] == other.slot &&
                mote.friendGenerations[index] == other.generation
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Adds the friendship to both lists or to neither, and only while both counts are under the
     * caps for their kinds.
     */
    private fun befriend(one: Mote, another: Mote) {
        if (isFriend(one, another)) return
        if (one.friendCount >= friendCapFor(one.kind)) return
        if (another.friendCount >= friendCapFor(another.kind)) return

        addFriend(one, another)
        addFriend(another, one)
    }

    /**
     * Appends without any check; befriend tests the caps before calling it.
     */
    private fun addFriend(mote: Mote, friend: Mote) {
        mote.friendSlots[mote.friendCount] = friend.slot
        mote.friendGenerations[mote.friendCount] = friend.generation
        mote.friendCount += 1
    }

    // Drops friends whose slot died or was reused by a newer generation.
    private fun pruneFriends(mote: Mote) {
        // Compacts both lists in place and keeps their order: friends [A, B(dead), C] become [A,
        // C] with a count of 2.
        var kept = 0
        for (index in 0 until mote.friendCount) {
            val friend = motes[mote.friendSlots[index]]
            if (friend.alive && friend.generation == mote.friendGenerations[index]) {
                mote.friendSlots[kept] = mote.friendSlots[index]
                mote.friendGenerations[kept] = mote.friendGenerations[index]
                kept++
            }
        }
        mote.friendCount = kept
    }

    /**
     * Thrust along the heading applies only to states for which steersItself holds, scaled by
     * energy and the state's thrust factor. Fading motes also get a constant +6 on y, so they
     * drift toward larger y while they dissolve.
     */
    private fun applySteering(mote: Mote, dt: Float) {
        if (!steersItself(mote.state)) return

        advanceHeading(mote, dt)

        val thrust = baseSpeed() * thrustFactorFor(mote.state)
        mote.forceX += cos(mote.heading) * thrust
        mote.forceY += sin(mote.heading) * thrust

        if (mote.state == MoteState.Fading) {
            mote.forceY += 6f
        }
    }

    /**
     * The cursor moves along x through the grid at 0.11×energy per second and wraps at 64. Each
     * mote reads from its own offsets. The sample is centred to ±0.5, so the turn rate reaches
     * ±1.3×(0.6+energy) rad/s, and 1.6 times that while darting.
     */
    private fun advanceHeading(mote: Mote, dt: Float) {
        mote.noiseCursor = (mote.noiseCursor + dt * 0.11f * energy) % NoiseGrid

        val sample = valueNoise(
            mote.noiseCursor + mote.noiseOffsetX,
            mote.noiseOffsetY,
        )

        val turn = sample - 0.5f
        val urgency = if (mote.state == MoteState.Darting) 1.6f else 1f
        mote.heading += turn * 2.6f * dt * (0.6f + energy) * urgency

        advanceTwirl(mote, dt)
    }

    /**
     * Only wanderers twirl. A twirl starts with probability dt×0.01×(0.5+restless) per step, about
     * once per 67 s at restless 1. It spins the heading at 8.5 rad/s for 0.55..1.0 s.
     */
    private fun advanceTwirl(mote: Mote, dt: Float) {
        if (mote.state != MoteState.Wandering) return

        if (mote.twirlCountdown > 0f) {
            mote.twirlCountdown -= dt
            mote.heading += 8.5f * dt
            return
        }

        if (random.nextFloat() < dt * 0.01f * (0.5f + mote.restless)) {
            mote.twirlCountdown = 0.55f + random.nextFloat() * 0.45f
        }
    }

    /**
     * Wanderers are drawn toward the centre of living motes within 230 dp and pushed away from any
     * within 80 dp. Pairs closer than 1 dp skip separation to avoid dividing by a near-zero
     * distance, but they still count toward the centre.
     */
    private fun applyNeighbours(mote: Mote) {
        if (mote.state != MoteState.Wandering) return

        var centreX = 0f
        var centreY = 0f
        var count = 0

        for (other in motes) {
            if (other === mote || !other.alive) continue

            val deltaX = other.x - mote.x
            val deltaY = other.y - mote.y
            val distanceSquared = deltaX * deltaX + deltaY * deltaY

            if (distanceSquared < CohesionRange * CohesionRange) {
                centreX += other.x
                centreY += other.y
                count++
            }

            if (distanceSquared < SeparationRange * SeparationRange &&
                distanceSquared > 1f
            ) {
                pushApart(mote, deltaX, deltaY, distanceSquared)
            }
        }

        if (count > 0) {
            applyCohesion(mote, centreX / count, centreY / count, count)
        }
    }

    private fun pushApart(mote: Mote, deltaX: Float, deltaY: Float, distanceSquared: Float) {
        val distance = sqrt(distanceSquared)
        // Strength falls linearly from 30 at contact to 0 at 80 dp; at 40 dp it is 15, applied
        // along the unit vector pointing away from the other mote.
        val strength = SeparationForce * (1f - distance / SeparationRange)
        mote.forceX -= deltaX / distance * strength
        mote.forceY -= deltaY / distance * strength
    }

    // Loners are pushed away from a crowd instead of drawn into it.
    private fun applyCohesion(mote: Mote, centreX: Float, centreY: Float, count: Int) {
        // A Loner with a single neighbour isn't pushed. With two or more neighbours it is pushed
        // from their centre with gain 0.05. Other kinds are pulled with gain 0.012 + 0.04×social,
        // which is 0.032 at social 0.5, times the offset to the centre.
        if (mote.kind == MoteKind.Loner) {
            if (count > 1) {
                mote.forceX -= (centreX - mote.x) * 0.05f
                mote.forceY -= (centreY - mote.y) * 0.05f
            }
            return
        }

        val cohesion = 0.012f + mote.social * 0.04f
        mote.forceX += (centreX - mote.x) * cohesion
        mote.forceY += (centreY - mote.y) * cohesion
    }

    private fun applyFriendship(mote: Mote, dt: Float) {
        if (mote.state != MoteState.Wandering) return

        // Pruning runs first, so the pull loop only indexes friends that are alive and current.
        pruneFriends(mote)
        for (index in 0 until mote.friendCount) {
            pullTowardFriend(mote, motes[mote.friendSlots[index]])
        }

        followParent(mote)
        scanForFriend(mote, dt)
    }

    /**
     * There is no pull inside 150 dp. Beyond that, the pull ramps up over the next 240 dp to 24 +
     * 26×social: at 270 dp with social 0.5, reach is 0.5 and pull is 18.5.
     */
    private fun pullTowardFriend(mote: Mote, friend: Mote) {
        val deltaX = friend.x - mote.x
        val deltaY = friend.y - mote.y
        val distance = sqrt(deltaX * deltaX + deltaY * deltaY)
        if (distance <= FriendOrbitRange) return

        val reach = ((distance - FriendOrbitRange) / 240f).coerceAtMost(1f)
        val pull = reach * (24f + mote.social * 26f)
        mote.forceX += deltaX / distance * pull
        mote.forceY += deltaY / distance * pull
    }

    /**
     * For 18 s after birth, a mote farther than 46 dp from its parent is pulled toward it with a
     * constant 40. At 18 s it befriends the parent, if the caps allow, and drops the parent link
     * for good.
     */
    private fun followParent(mote: Mote) {
        val parent = livingParent(mote) ?: return

        if (mote.age >= FlockAdulthoodSeconds) {
            befriend(mote, parent)
            mote.parentSlot = NoPartner
            return
        }

        val deltaX = parent.x - mote.x
        val deltaY = parent.y - mote.y
        val distance = sqrt(deltaX * deltaX + deltaY * deltaY)
        if (distance <= 46f) return

        mote.forceX += deltaX / distance * (40f)
        mote.forceY += deltaY / distance * (40f)
    }

    /**
     * Clears a link whose slot died or was reused, so later calls return at the first check.
     */
    private fun livingParent(mote: Mote): Mote? {
        if (mote.parentSlot == NoPartner) return null

        val parent = motes[mote.parentSlot]
        if (parent.alive && parent.generation == mote.parentGeneration) return parent

        mote.parentSlot = NoPartner
        return null
    }

    /**
     * Scans every 2..4 s and skips the scan while at the friend cap. The nearest stranger within
     * 120 dp is befriended with chance 0.2 + 0.5×social; befriend checks the stranger's cap.
     */
    private fun scanForFriend(mote: Mote, dt: Float) {
        mote.friendScanCountdown -= dt
        if (mote.friendScanCountdown > 0f) return

        mote.friendScanCountdown = 2f + random.nextFloat() * 2f

        if (mote.friendCount >= friendCapFor(mote.kind)) return

        val stranger = nearestStranger(mote) ?: return
        if (random.nextFloat() < 0.2f + mote.social * 0.5f) {
            befriend(mote, stranger)
        }
    }

    private fun nearestStranger(mote: Mote): Mote? {
        var best: Mote? = null
        var bestScore = 120f * 120f

        for (other in motes) {
            if (!isStranger(mote, other)) continue

            val score = squaredDistance(mote, other)
            if (score < bestScore) {
                bestScore = score
                best = other
            }
        }
        return best
    }

    /**
     * Fading motes can't become new friends, though existing friendships with them last until the
     * mote is retired.
     */
    private fun isStranger(mote: Mote, other: Mote): Boolean {
        return other !== mote &&
            other.alive &&
            other.state != MoteState.Fading &&
            !isFriend(mote, other)
    }

    /**
     * Explorers in the Wandering state follow their goal with a spring of gain 0.05 on the offset.
     * A new goal is picked when there is none, after 9..18 s, or once the mote is within 60 dp on
     * both axes.
     */
    private fun applyExplorerGoal(mote: Mote, dt: Float) {
        if (mote.kind != MoteKind.Explorer || mote.state != MoteState.Wandering) return

        mote.goalCountdown -= dt
        if (!mote.hasGoal || mote.goalCountdown <= 0f || reachedGoal(mote)) {
            chooseGoal(mote)
        }

        mote.forceX += (mote.goalX - mote.x) * 0.05f
        mote.forceY += (mote.goalY - mote.y) * 0.05f
    }

    private fun reachedGoal(mote: Mote): Boolean {
        // This is a square test, not a circle: 59 dp off on both axes counts as reached.
        return abs(mote.goalX - mote.x) < 60f && abs(mote.goalY - mote.y) < 60f
    }

    /**
     * Rolls under 0.2 aim within ±70 dp of the pointer while attention lasts. Rolls under 0.45 aim
     * within ±45 dp of a random slot's position, and this branch takes the whole 0..0.45 band when
     * attention is 0. Other rolls aim across the field.
     */
    private fun chooseGoal(mote: Mote) {
        val roll = random.nextFloat()

        when {
            roll < 0.20f && pointerAttention > 0f -> {
                aimNear(mote, pointerFractionX * widthDp, pointerFractionY * heightDp, 140f)
            }

            roll < 0.45f -> {
                val companion = motes[random.nextInt(motes.size)]
                aimNear(mote, companion.x, companion.y, 90f)
            }

            else -> aimAcross(mote)
        }

        mote.hasGoal = true
        mote.goalCountdown = 9f + random.nextFloat() * 9f
    }

    private fun aimNear(mote: Mote, x: Float, y: Float, spreadDp: Float) {
        // The spread is the full side of a square around the point, so 140 means ±70 dp.
        mote.goalX = x + (random.nextFloat() - 0.5f) * spreadDp
        mote.goalY = y + (random.nextFloat() - 0.5f) * spreadDp
    }

    // Aims at a band on the opposite half of the field.
    private fun aimAcross(mote: Mote) {
        // A mote in the left half aims at x between 0.60 and 0.95 of the width, and one in the
        // right half between 0.05 and 0.40. y spans 0.08 to 0.92 of the height.
        val depth = random.nextFloat() * 0.35f
        val fromLeft = mote.x < widthDp / 2f

        mote.goalX = when {
            fromLeft -> widthDp * (0.60f + depth)
            else -> widthDp * (0.05f + depth)
        }
        mote.goalY = heightDp * (0.08f + random.nextFloat() * 0.84f)
    }

    // Draws wandering motes toward a shy-dependent standoff distance from the pointer and swirls them around it.
    private fun applyPointerPull(mote: Mote) {
        // Applies only within reach = 340×(1.15 − 0.6×shy), and the standoff is wanted = 55 +
        // 95×shy. For shy 0.5, reach is 289 and wanted is 102.5. At 200 dp, closeness is 0.4875
        // and pulls inward; inside 102.5 it turns negative and pushes out. The orbit term peaks at
        // the standoff and fades with |distance − wanted|/reach; everything scales by
        // pointerAttention.
        if (mote.state != MoteState.Wandering || pointerAttention <= 0f) return

        val pointerX = pointerFractionX * widthDp
        val pointerY = pointerFractionY * heightDp

        val deltaX = pointerX - mote.x
        val deltaY = pointerY - mote.y
        val distance = sqrt(deltaX * deltaX + deltaY * deltaY)
        if (distance <= 1f) return

        val reach = LoveRadius * (1.15f - mote.shy * 0.6f)
        if (distance > reach) return

        val wanted = 55f + mote.shy * 95f
        val closeness = ((distance - wanted) / distance)
        val proximity = (abs(distance - wanted) / reach).coerceAtMost(1f)
        val orbit = LoveOrbitStrength * (1f - proximity)

        mote.forceX += (deltaX * closeness * 0.35f - deltaY / distance * orbit) * pointerAttention
        mote.forceY += (deltaY * closeness * 0.35f + deltaX / distance * orbit) * pointerAttention
    }

    /**
     * Runs for both members each step. If the link no longer checks out, only this mote goes back
     * to wandering. Flash phases ease together at rate 2 per second, and the first member past 5.5
     * s consummates for the pair.
     */
    private fun applyCourtship(mote: Mote, dt: Float) {
        if (mote.state != MoteState.Courting) return

        val partner = livingPartner(mote) ?: run {
            returnToWander(mote)
            return
        }

        mote.courtSeconds += dt
        orbitPartner(mote, partner)

        mote.flashPhase += (partner.flashPhase - mote.flashPhase) * dt * 2f

        if (mote.courtSeconds > CourtDurationSeconds) {
            consummate(mote, partner)
        }
    }

    /**
     * The link is valid only if the slot is alive, still the same generation, and points back at
     * this mote. A link left one-sided, say because the partner began Fading, fails the last
     * check.
     */
    private fun livingPartner(mote: Mote): Mote? {
        if (mote.partnerSlot == NoPartner) return null

        val partner = motes[mote.partnerSlot]
        if (!partner.alive) return null
        if (partner.generation != mote.partnerGeneration) return null
        if (partner.partnerSlot != mote.slot) return null
        return partner
    }

    /**
     * A radial spring of gain 1.6 toward a 38 dp gap, plus a constant 26 push perpendicular to the
     * line between the pair, makes them circle. The distance is coerced to at least 1 dp so
     * coincident motes don't divide by zero.
     */
    private fun orbitPartner(mote: Mote, partner: Mote) {
        val deltaX = partner.x - mote.x
        val deltaY = partner.y - mote.y
        val distance = sqrt(deltaX * deltaX + deltaY * deltaY).coerceAtLeast(1f)

        val closeness = (distance - CourtOrbitDistance) / distance
        mote.forceX += deltaX * closeness * CourtPairPull + (-deltaY / distance) * OrbitStrength
        mote.forceY += deltaY * closeness * CourtPairPull + (deltaX / distance) * OrbitStrength
    }

    /**
     * Both motes flash and restart their phase together. A child is born at the midpoint if a slot
     * is free; otherwise only the friendship and the cooldowns of 22..47 s apply. Both go back to
     * wandering, so a partner stepped later in this frame skips courtship.
     */
    private fun consummate(mote: Mote, partner: Mote) {
        mote.flash = 1f
        partner.flash = 1f
        mote.flashPhase = 0f
        partner.flashPhase = 0f

        val slot = freeSlot()
        if (slot != null) {
            val childX = (mote.x + partner.x) / 2f
            val childY = (mote.y + partner.y) / 2f
            birth(slot, childX, childY, mote, partner, mature = false)
        }

        befriend(mote, partner)

        mote.courtCooldown = 22f + random.nextFloat() * 25f
        partner.courtCooldown = 22f + random.nextFloat() * 25f

        returnToWander(mote)
        returnToWander(partner)
    }

    /**
     * Each margin is 20% of the side, capped at 70 dp: an 800 dp width gives 70 and a 200 dp width
     * gives 40. Past a margin, a spring of gain 0.5 pushes the mote back in; no hard wall stops
     * it.
     */
    private fun applyMargins(mote: Mote) {
        val leftMargin = (widthDp * 0.20f).coerceAtMost(70f)
        val rightMargin = widthDp - leftMargin
        val topMargin = (heightDp * 0.20f).coerceAtMost(70f)
        val bottomMargin = heightDp - topMargin

        if (mote.x < leftMargin) mote.forceX += (leftMargin - mote.x) * 0.5f
        if (mote.x > rightMargin) mote.forceX -= (mote.x - rightMargin) * 0.5f
        if (mote.y < topMargin) mote.forceY += (topMargin - mote.y) * 0.5f
        if (mote.y > bottomMargin) mote.forceY -= (mote.y - bottomMargin) * 0.5f
    }

    /**
     * Velocity relaxes toward force/drag at a rate of 2.2×drag per second. The speed cap is
     * applied before the position moves, so the cap limits this step's movement.
     */
    private fun integrate(mote: Mote, dt: Float) {
        val drag = dampingFor(mote.state)
        mote.velocityX += (mote.forceX - mote.velocityX * drag) * dt * 2.2f
        mote.velocityY += (mote.forceY - mote.velocityY * drag) * dt * 2.2f

        clampSpeed(mote)

        mote.x += mote.velocityX * dt
        mote.y += mote.velocityY * dt
    }

    /**
     * Rescales velocity to the state's top speed and keeps its direction.
     */
    private fun clampSpeed(mote: Mote) {
        val speed = sqrt(mote.velocityX * mote.velocityX + mote.velocityY * mote.velocityY)
        val top = baseSpeed() * speedFactorFor(mote.state)

        if (speed <= top || speed <= 0f) return

        val scale = top / speed
        mote.velocityX *= scale
        mote.velocityY *= scale
    }

    private fun baseSpeed(): Float = MaxSpeed * energy

    // The trail is a ring buffer of interleaved x/y pairs.
    private fun advanceTrail(mote: Mote, dt: Float) {
        // Records at most one point every 0.045 s. The head counts pairs, so its x sits at index
        // head×2. The fill count stops at trailLength, and after that the oldest point is
        // overwritten.
        mote.trailCountdown -= dt
        if (mote.trailCountdown > 0f) return
        mote.trailCountdown = TrailIntervalSeconds

        mote.trail[mote.trailHead * 2] = mote.x
        mote.trail[mote.trailHead * 2 + 1] = mote.y
        mote.trailHead = (mote.trailHead + 1) % mote.trailLength
        if (mote.trailFilled < mote.trailLength) mote.trailFilled += 1
    }

    private fun advanceFlash(mote: Mote, dt: Float) {
        // Flash loses 2.5×dt of itself each step, 12.5% at dt 0.05. Fading motes only decay and no
        // longer pulse.
        mote.flash = (mote.flash - mote.flash * FlashDecayPerSecond * dt).coerceAtLeast(0f)

        if (mote.state == MoteState.Fading) return

        // Resting slows the pulse to 60%. Crossing phase 1 fires a flash, resets the phase and
        // nudges the neighbours.
        val pulseRate = if (mote.state == MoteState.Resting) 0.6f else 1f
        mote.flashPhase += dt / mote.flashPeriod * pulseRate

        if (mote.flashPhase < 1f) return

        mote.flashPhase = 0f
        mote.flash = 1f
        nudgeNeighboursTowardFlash(mote)
    }

    // Pulse coupling: nearby motes advance their phase so flashes gradually synchronise.
    private fun nudgeNeighboursTowardFlash(mote: Mote) {
        // A neighbour's phase grows in proportion to its current phase, so motes closer to
        // flashing jump further: phase 0.6 at social 0.5 gains 0.078. The 0.995 cap stops a nudge
        // from firing a flash itself; the neighbour fires on its own next crossing.
        for (other in motes) {
            if (!couplesToFlash(mote, other)) continue

            val pull = (0.04f + 0.18f * other.social) * other.flashPhase
            other.flashPhase = (other.flashPhase + pull).coerceAtMost(0.995f)
        }
    }

    /**
     * Requires the other mote to be within 240 dp, alive and not fading, and past phase 0.15, so
     * motes that have just flashed aren't dragged along.
     */
    private fun couplesToFlash(mote: Mote, other: Mote): Boolean {
        return other !== mote &&
            other.alive &&
            other.state != MoteState.Fading &&
            squaredDistance(mote, other) < 240f * 240f &&
            other.flashPhase > 0.15f
    }

    private fun updateGlow(mote: Mote) {
        // Glow scale dims by up to 35% over the last 30% of life, by 25% while resting, and by 15%
        // for Loners. Base glow is 0.42 plus the current flash.
        val maturity = 1f - smoothstep(0.70f, 1.00f, mote.age / mote.lifespan) * 0.35f
        val rest = if (mote.state == MoteState.Resting) 0.75f else 1f
        val solitude = if (mote.kind == MoteKind.Loner) 0.85f else 1f

        mote.glowBase = 0.42f + mote.flash
        mote.glowScale = maturity * rest * solitude
    }

    // Smoothly interpolated value noise over a wrapping grid.
    private fun valueNoise(x: Float, y: Float): Float {
        // Using floor keeps cells correct for negative coordinates. Fractions go through 3t²−2t³
        // (x 2.25 gives u 0.15625), so values blend without kinks at cell edges. Indices wrap at
        // 64 so the noise tiles, and bilinear blending of corners in 0..1 keeps the result in
        // 0..1.
        val cellX = floor(x).toInt()
        val cellY = floor(y).toInt()
        val fractionX = x - cellX
        val fractionY = y - cellY

        val u = fractionX * fractionX * (3f - 2f * fractionX)
        val v = fractionY * fractionY * (3f - 2f * fractionY)

        val x0 = cellX.wrapGridIndex()
        val y0 = cellY.wrapGridIndex()
        val x1 = (x0 + 1).wrapGridIndex()
        val y1 = (y0 + 1).wrapGridIndex()

        val topLeft = noiseGrid[y0 * NoiseGrid + x0]
        val topRight = noiseGrid[y0 * NoiseGrid + x1]
        val bottomLeft = noiseGrid[y1 * NoiseGrid + x0]
        val bottomRight = noiseGrid[y1 * NoiseGrid + x1]

        return topLeft +
            (topRight - topLeft) * u +
            (bottomLeft - topLeft) * v +
            (topLeft - topRight - bottomLeft + bottomRight) * u * v
    }

    /**
     * Times are in seconds and distances in dp; NoPartner marks an empty partnerSlot or
     * parentSlot.
     */
    companion object {
        private const val MaxStepSeconds = 1f / 20f
        private const val TwinkleWrapSeconds = 64f

        private const val SettleFrames = 120

        private const val NoPartner = -1

        private const val CohesionRange = 230f
        private const val SeparationRange = 80f
        private const val SeparationForce = 30f
        private const val MaxSpeed = 26f
        private const val NoiseGrid = 64

        private const val HueJitter = 0.16f

        private const val PointerFollowPerSecond = 0.0015f
        private const val LoveRadius = 340f
        private const val LoveOrbitStrength = 22f
        private const val PointerAttentionCooldown = 3.5f

        private const val PointerAttentionWindow = 0.25f
        private const val PointerAttentionSpeed = 0.008f

        private const val BirthIntervalSeconds = 0.45f
        private const val BirthPopInSeconds = 2f
        private const val DeathDissolveSeconds = 2.8f
        private const val CourtDurationSeconds = 5.5f
        private const val CourtPairPull = 1.6f
        private const val OrbitStrength = 26f
        private const val CourtOrbitDistance = 38f

        private const val FriendOrbitRange = 150f
        private const val FlockAdulthoodSeconds = 18f

        private const val TrailIntervalSeconds = 0.045f
        private const val FlashDecayPerSecond = 2.5f
    }
}
