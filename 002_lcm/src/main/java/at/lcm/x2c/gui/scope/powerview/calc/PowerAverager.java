/*
 * Keeps a bounded history of valid analysis results, newest first, and returns their mean after
 * each add. Invalid results bypass the history unchanged. A result whose period source differs
 * from the newest stored one clears the history first, so the stored entries always share one
 * period source. Per-phase, dq, DC and mechanical values are arithmetic means, while flags, turns,
 * frequency, phase count and trajectory come from the newest entry.
 */
package at.lcm.x2c.gui.scope.powerview.calc;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;

/**
 * Averages the base values of the last analyses.
 *
 * <p>The averaging takes place on the base values, the newest analysis first;
 * the display values are derived from the averaged base values.
 */
public final class PowerAverager {

	private final int count;
	private final LinkedList<PowerBase> bases = new LinkedList<>();

	public PowerAverager(final int count) {
		// A count of zero or less still keeps one result, so the history holds at least one entry
		// after any valid add.
		this.count = Math.max(1, count);
	}

	/** Adds an analysis; invalid results are passed through, a changed period source resets the history. */
	public PowerBase add(final PowerBase base) {
		if (!base.isValid()) {
			return base;
		}
		if (!bases.isEmpty() && bases.getFirst().periodSource != base.periodSource) {
			bases.clear();
		}
		bases.addFirst(base);
		// Drops the oldest entries; with count 3, a fourth add discards the first one added.
		while (bases.size() > count) {
			bases.removeLast();
		}
		return average();
	}

	public void reset() {
		bases.clear();
	}

	public int size() {
		return bases.size();
	}

	private PowerBase average() {
		final List<PowerBase> list = bases;
		final int n = list.size();
		final PhaseBase[] phases = new PhaseBase[3];
		for (int p = 0; p < 3; p++) {
			double uRms2 = 0, iRms2 = 0, pAct = 0, uHar = 0, iHar = 0, uNoi = 0, iNoi = 0;
			Complex u1 = Complex.ZERO, i1 = Complex.ZERO;
			for (final PowerBase b : list) {
				final PhaseBase ph = b.phases[p];
				uRms2 += ph.uSq;
				iRms2 += ph.iSq;
				pAct += ph.p;
				// Once any entry lacks a fundamental phasor, the sum stays null and the averaged
				// phasor is null.
				u1 = u1 != null && ph.u1 != null ? u1.add(ph.u1) : null;
				i1 = i1 != null && ph.i1 != null ? i1.add(ph.i1) : null;
				uHar += ph.uHarmonicSq;
				iHar += ph.iHarmonicSq;
				uNoi += ph.uNoiseSq;
				iNoi += ph.iNoiseSq;
			}
			// A NaN in any entry, as for a missing phase, carries through the sum, so the mean is
			// NaN too.
			phases[p] = new PhaseBase(uRms2 / n, iRms2 / n, pAct / n,
					u1 == null ? null : u1.divide(n), i1 == null ? null : i1.divide(n),
					uHar / n, iHar / n, uNoi / n, iNoi / n);
		}
		double ud = 0, uq = 0, id = 0, iq = 0, udc = 0, idc = 0, pdc = 0, omega = 0, torque = 0;
		// The smallest order is kept, so the reported order is one that every averaged result
		// reached.
		int harmonicOrder = Integer.MAX_VALUE;
		for (final PowerBase b : list) {
			harmonicOrder = Math.min(harmonicOrder, b.harmonicOrder);
			ud += b.ud;
			uq += b.uq;
			id += b.id;
			iq += b.iq;
			udc += b.udc;
			idc += b.idc;
			pdc += b.pdc;
			omega += b.omegaMech;
			torque += b.torque;
		}
		final PowerBase latest = list.get(0);
		return new PowerBase(phases, ud / n, uq / n, id / n, iq / n, udc / n, idc / n, pdc / n,
				omega / n, torque / n, latest.torqueEstimated, latest.voltagesAreReferences,
				latest.turns, latest.fEl, latest.periodSource, latest.phaseCount, harmonicOrder,
				latest.trajectory, null);
	}

}
