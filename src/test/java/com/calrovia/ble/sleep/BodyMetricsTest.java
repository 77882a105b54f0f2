/*
 * Checks BodyMetrics' static body-composition formulas, which take weight in kg, height in m, a
 * male flag, an athlete flag, an impedance factor and the impedance. The fat rate feeds
 * calculateBmr, and fat, water and bone feed calculateProteinRate, so one reading flows through
 * the whole chain. Fat and water rates are clamped to fixed ranges. Heights of 1 m or less, a zero
 * weight and a zero input return 0 rather than throwing.
 */
package com.calrovia.ble.sleep;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BodyMetricsTest {

	/**
	 * Tolerance for comparing the computed doubles with the expected decimals.
	 */
	private static final double DELTA = 1e-6;

	@Test
	public void computesABodyCompositionFromOneScaleReading() {
		// a 30-year-old man, not an athlete, 70 kg, 1.75 m, impedance 500 (factor 30)
		double bmi = BodyMetrics.calculateBmi(70, 1.75);
		// The arguments are weight, height, male, athlete, impedance factor and impedance, in that
		// order.
		double fat = BodyMetrics.calculateBodyFatRate(70, 1.75, true, false, 30, 500);
		double water = BodyMetrics.calculateBodyWaterRate(70, 1.75, true, false, 30, 500);
		double bone = BodyMetrics.calculateBoneMass(70, 1.75, true, false, 30, 500);
		double muscle = BodyMetrics.calculateMuscleMass(70, 1.75, true, false, 30, 500);

		// Worked value: 70 / (1.75 * 1.75) = 70 / 3.0625 = 22.857142857.
		assertEquals(22.857142857, bmi, DELTA);
		assertEquals(15.343428571, fat, DELTA);
		assertEquals(62.9843, water, DELTA);
		assertEquals(3.282968, bone, DELTA);
		assertEquals(31.43725, muscle, DELTA);
		// The BMR takes the fat rate computed above, so a change in the fat formula shifts this
		// value too.
		assertEquals(1701.2, BodyMetrics.calculateBmr(70, 1.75, true, 30, fat), DELTA);
		// Protein uses the fat, water and bone results, so it depends on three other formulas.
		assertEquals(16.982317143, BodyMetrics.calculateProteinRate(true, 70, fat, water, bone), DELTA);
	}

	@Test
	public void appliesImpedanceSexAthleteRulesAndClampsRates() {
		// the impedance factor is 3 below 410 and 0.3 per ohm over 400 from there
		assertEquals(3.0, BodyMetrics.calculateImpedanceFactor(409), DELTA);
		// 410 gives (410 - 400) * 0.3 = 3, so the two rules meet there without a jump.
		assertEquals(3.0, BodyMetrics.calculateImpedanceFactor(410), DELTA);
		assertEquals(30.0, BodyMetrics.calculateImpedanceFactor(500), DELTA);

		// women use their own formula; athletes lose 4 + factor / 500 points of fat
		assertEquals(24.856834286, BodyMetrics.calculateBodyFatRate(70, 1.75, false, false, 30, 500), DELTA);
		// The athlete result is 24.856834286 - 20.796834286 = 4.06 lower, which is 4 + 30 / 500.
		assertEquals(20.796834286, BodyMetrics.calculateBodyFatRate(70, 1.75, false, true, 30, 500), DELTA);
		// A woman's BMR takes an explicit fat rate of 20 here rather than a computed one.
		assertEquals(1507.65, BodyMetrics.calculateBmr(70, 1.75, false, 30, 20), DELTA);

		// a lean man: fat -1.8 is raised to 5, water 74.1 lowered to 73
		assertEquals(5.0, BodyMetrics.calculateBodyFatRate(45, 1.9, true, false, 15, 300), DELTA);
		assertEquals(73.0, BodyMetrics.calculateBodyWaterRate(45, 1.9, true, false, 15, 300), DELTA);
		// a heavy woman: fat 101.8 is lowered to 60, water 4.97 raised to 43
		assertEquals(60.0, BodyMetrics.calculateBodyFatRate(150, 1.5, false, false, 80, 1200), DELTA);
		assertEquals(43.0, BodyMetrics.calculateBodyWaterRate(150, 1.5, false, false, 80, 1200), DELTA);
	}

	@Test
	public void invalidHeightOrMissingInputsGiveZero() {
		// heights of 1 m or less are rejected
		assertEquals(0, BodyMetrics.calculateBmi(70, 0), DELTA);
		// Exactly 1.0 is also rejected, so the height must exceed 1 m.
		assertEquals(0, BodyMetrics.calculateBmi(70, 1.0), DELTA);
		assertEquals(0, BodyMetrics.calculateBodyFatRate(70, 0.95, true, false, 30, 500), DELTA);
		assertEquals(0, BodyMetrics.calculateBodyWaterRate(70, 0.95, false, false, 30, 500), DELTA);
		assertEquals(0, BodyMetrics.calculateBoneMass(70, 0.95, true, true, 30, 500), DELTA);
		assertEquals(0, BodyMetrics.calculateMuscleMass(70, 0.95, false, true, 30, 500), DELTA);

		// a zero weight or a missing input gives 0
		assertEquals(0, BodyMetrics.calculateBmi(0, 1.75), DELTA);
		assertEquals(0, BodyMetrics.calculateBoneMass(0, 1.75, true, false, 30, 500), DELTA);
		assertEquals(0, BodyMetrics.calculateMuscleMass(0, 1.75, true, false, 30, 500), DELTA);
		assertEquals(0, BodyMetrics.calculateBmr(0, 1.75, true, 30, 15), DELTA);
		// A zero fat rate alone is enough to make the BMR 0.
		assertEquals(0, BodyMetrics.calculateBmr(70, 1.75, false, 30, 0), DELTA);
		assertEquals(0, BodyMetrics.calculateVisceralFatLevel(true, 0, 30, 15), DELTA);
		assertEquals(0, BodyMetrics.calculateVisceralFatLevel(false, 70, 30, 0), DELTA);
		assertEquals(0, BodyMetrics.calculateProteinRate(true, 0, 15, 60, 3), DELTA);
		assertEquals(0, BodyMetrics.calculateProteinRate(false, 70, 15, 60, 0), DELTA);
	}
}
