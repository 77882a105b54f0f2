package com.calrovia.ble.sleep;

public class BodyMetrics {

	/**
	 * 计算bmi
	 * 
	 * @param weightKg 体重，单位kg
	 * @param heightM  身高，单位M
	 * 
	 * @return bmi计算结果
	 */
	public static double calculateBmi(double weightKg, double heightM) {
		if (isInvalidHeight(heightM, weightKg)) {
			return 0;
		}
		return weightKg / (heightM * heightM);
	}

	/**
	 * 
	 * @param weight
	 *            体重
	 * @param _height
	 *            身高
	 * @param _sex
	 *            性别
	 * @param _sport
	 *            是否运动员
	 * @param _age
	 *            年龄
	 * @param _imp
	 *            电阻
	 * @return 百分比 脂肪率
	 */
	public static double calculateBodyFatRate(double weight, double _height,
			boolean _sex, boolean _sport, double _age, int _imp) {

		if (isInvalidInput(_height, weight, _age, _imp, false)) {
			return 0;
		}
		double r = 0;
		double result = 0;
		double bmi = BodyMetrics.calculateBmi(weight, _height);
		double imp = BodyMetrics.calculateImpedanceFactor(_imp);
		if (_sex) {
			r = (1.479 + 0.00044 * imp) * bmi + 0.1 * _age - 21.764;
		} else {
			r = (1.506 + 0.0003908 * imp) * bmi + 0.1 * _age - 12.834;
		}
		if (_sport) {
			if (_sex) {
				r = r - 4.0 - imp / 500.0;

			} else {
				r = r - 4.0 - imp / 500.0;
			}
		}
		if (r < 5.0) {

			result = 5.0f;
		} else if (r > 60.0) {
			result = 60;
		} else {
			result = r;
		}

		return result;
	}

	/**
	 * 
	 * @param weight
	 *            体重
	 * @param _height
	 *            身高
	 * @param _sex
	 *            性别
	 * @param _sport
	 *            是否运动员
	 * @param _age
	 *            年龄
	 * @param _imp
	 *            电阻
	 * @return 百分比 水分率
	 */

	public static double calculateBodyWaterRate(double weight, double _height,
			boolean _sex, boolean _sport, double _age, int _imp) {
		if (isInvalidInput(_height, weight, _age, _imp, false)) {
			return 0;
		}
		double r = 0;
		double bmi = BodyMetrics.calculateBmi(weight, _height);
		double imp = BodyMetrics.calculateImpedanceFactor(_imp);
		double result = 0;
		if (_sex) {
			r = -1.162 * bmi - 0.00813 * imp + 0.07594 * _age + 87.51;

		} else {
			r = -1.148 * bmi - 0.00573 * imp + 0.06448 * _age + 77.721;

		}

		if (_sport) {
			if (_sex) {
				r = r + 3 + 1.35 * (imp + 10) / 1500;

			} else {
				r = r + 3 + 1.35 * (imp + 10) / 1500;

			}

		}

		if (r < 43.0) {
			result = 43.0f;
		} else if (r > 73.0) {
			result = 73.0f;
		}

		else {
			result = r;
		}

		return result;
	}

	/**
	 * 
	 * @param weight
	 *            体重
	 * @param _height
	 *            身高
	 * @param _sex
	 *            性别
	 * @param _sport
	 *            是否运动员
	 * @param _age
	 *            年龄
	 * @param _imp
	 *            电阻
	 * @return 公斤，KG 骨量
	 */
	public static double calculateBoneMass(double weight, double _height,
			boolean _sex, boolean _sport, double _age, int _imp) {
		if (isInvalidInput(_height, weight, _age, _imp, false)) {
			return 0;
		}
		double r = 0;
		double result = 0;
		double bmi = BodyMetrics.calculateBmi(weight, _height);
		double imp = BodyMetrics.calculateImpedanceFactor(_imp);

		if (_sport) {
			if (_sex) {
				r = -0.0856 * bmi - 0.000525 * imp - 0.0403 * _age + 8.091;

			} else {
				r = -0.0965 * bmi - 0.000402 * imp - 0.0389 * _age + 8.309;

			}

		} else {

			if (_sex) {
				r = -0.0855 * bmi - 0.000592 * imp - 0.0389 * _age + 7.829;

			} else {
				r = -0.0973 * bmi - 0.000484 * imp - 0.036 * _age + 7.98;

			}

		}

		if (r < 0.5) {
			result = 0.50f;
		} else if (r > 10.0) {
			result = 10.0f;
		}

		else {
			result = r;
		}

		return result * weight / 100;// 比率乘以体重

	}

	/**
	 * 
	 * @param weight
	 *            体重
	 * @param _height
	 *            身高
	 * @param _sex
	 *            性别
	 * @param _sport
	 *            是否运动员
	 * @param _age
	 *            年龄
	 * @param _imp
	 *            电阻
	 * @return 公斤，kg 肌肉量
	 */
	public static double calculateMuscleMass(double weight, double _height,
			boolean _sex, boolean _sport, double _age, int _imp) {
		if (isInvalidInput(_height, weight, _age, _imp, false)) {
			return 0;
		}
		double r = 0;
		double result = 0;
		double bmi = BodyMetrics.calculateBmi(weight, _height);
		double imp = BodyMetrics.calculateImpedanceFactor(_imp);

		if (_sport) {
			if (_sex) {
				r = -0.819 * bmi - 0.00486 * imp - 0.382 * _age + 77.389;

			} else {
				r = -0.685 * bmi - 0.00283 * imp - 0.274 * _age + 59.225;

			}

		} else {

			if (_sex) {
				r = -0.811 * bmi - 0.00565 * imp - 0.367 * _age + 74.627;

			} else {
				r = -0.694 * bmi - 0.00344 * imp - 0.255 * _age + 57.000;

			}

		}
		if (r < 25.0f) {
			result = 25;
		} else if (r > 75) {
			result = 75.0f;
		}

		else {
			result = r;
		}

		return result * weight / 100;// 比率乘以体重
	}

	/**
	 * 基础代谢
	 * 
	 * @param weight
	 *            体重
	 * @param _height
	 *            身高
	 * @param _sex
	 *            性别
	 * @param _age
	 *            年龄
	 * @param _fat
	 *            脂肪率
	 * @return 卡
	 */
	public static double calculateBmr(double weight, double _height,
			boolean _sex, double _age, double _fat) {
		if (weight == 0 || _height == 0 || _age == 0 || _fat == 0)
			return 0;

		double bmr = 0f;

		if (_sex) // male
			bmr = 66.5 + 13.75 * weight + 5 * _height * 100 - 6.76 * _age;
		else
			bmr = 655.1 + 9.56 * weight + 1.85 * _height * 100 - 4.68 * _age;

		return bmr;
	}

	/**
	 * 内脏脂肪
	 * 
	 * @param _sex
	 *            性别
	 * @param _weight
	 *            体重，公斤
	 * @param _age
	 *            年龄
	 * @param _fat
	 *            脂肪率
	 * @return 内脏脂肪等级
	 */
	public static double calculateVisceralFatLevel(boolean _sex, double _weight,
			double _age, double _fat) {
		if (_weight == 0 || _age == 0 || _fat == 0)
			return 0.0f;

		double vla = 0f;

		// male
		if (_sex)
			vla = 0.758 * _weight - 105.877 * _weight / (_age - 10) + 0.15
					* _fat - 9.486;
		else
			vla = 0.533 * _weight - 50.833 * _weight / (_age - 10) + 0.05
					* _fat - 6.819;

		return vla;
	}

	/**
	 * 蛋白率
	 * 
	 * @param _sex
	 *            性别
	 * @param _weight
	 *            体重，kg
	 * @param _fatPercentage
	 *            脂肪率
	 * @param _bwp
	 *            水分率
	 * @param _bm
	 *            骨量
	 * @return 比率
	 */
	public static double calculateProteinRate(boolean _sex, double _weight,
			double _fatPercentage, double _bwp, double _bm) {

		if (_weight == 0 || _fatPercentage == 0 || _bwp == 0 || _bm == 0) {
			return 0;
		}
		double proteinp = 0;

		if (_sex) // male
			proteinp = ((_weight - _weight * _fatPercentage / 100 - _weight
					* _bwp / 100) - _bm)
					/ _weight * 100;
		else
			proteinp = ((_weight - _weight * _fatPercentage / 100 - _weight
					* _bwp / 100) - _bm)
					/ _weight * 100;

		return proteinp;
	}

	/**
	 * 计算阻抗系数
	 * 
	 * @param value 电阻
	 * @return 阻抗系数
	 */
	public static final double calculateImpedanceFactor(int value) {

		if (value >= 410) {
			return 0.3 * (value - 400);
		} else {
			return 3;
		}

	}
	
	/**
	 *  输入的身高检查
	 * @param height 身高，单位M
	 * @param weight 体重，单位Kg
	 * @return 身高不超过1M时为true
	 */
	private static boolean isInvalidHeight(double height, double weight) {
		
		boolean inputOk = true;
	    inputOk &= (100 >= height * 100) && (height * 100 <= 220);
	    return inputOk;
	}

	/**
	 * 
	 * @param height
	 *            身高，单位M
	 * @param weight
	 *            体重，单位kg
	 * @param age
	 *            年龄
	 * @param impedance
	 *            阻抗
	 * @param isAthlete
	 *            是否运动员
	 * @return 输入参数检查结果
	 */
	private static boolean isInvalidInput(double height, double weight, double age, int impedance, boolean isAthlete) {
		boolean inputOk = true;
		inputOk &= !isInvalidHeight(height, weight);
		
		if (isAthlete) {
			inputOk &= (10 <= age && age <= 85);
		} else {
			inputOk &= (15 <= age && age <= 85);
		}
		
		inputOk &= (200 <= impedance && impedance <= 1200);
	    return !inputOk;
	}
}
