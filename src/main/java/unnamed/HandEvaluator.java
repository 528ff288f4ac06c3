package unnamed;

/**
 * Cards are ints. Values 0..51 carry a rank as value % 13. Values above 51 are compared as whole
 * values or rejected by most checks. Each check below runs only while result is still negative, so
 * order sets priority. State is static and shared by all callers.
 */
public final class HandEvaluator {

	/** Отменить попытку определения комбинации */
	public static final int FAIL = -5;
	/** Комбинация карты высшей масти */
	public static final int Q = 1;
	/** Комбинация парных карт высшей масти */
	public static final int PQ = 2;
	/** Комбинация сдачи фишек */
	public static final int FF = 3;
	/** Комбинация тройной карты высшей масти */
	public static final int TQ = 4;
	/** Комбинация четверной карты высшей масти */
	public static final int FQ = 6;
	/** Комбинация "Тройка с картой или парой" */
	public static final int Double2 = 5;
	/** Комбинация "Отцепить" */
	public static final int Straight = 7;
	/** Комбинация "Отцепить дубли */
	public static final int Straight2 = 8;
	/** Комбинация "Отцепить утроенные карты */
	public static final int Straight3 = 9;
	/** Комбинация 4 рядом стоящих дубля */
	public static final int Screw = 10;
	/** Комбинация Серпом */
	public static final int Sickle = 11;

	/** Текущий режим */
	public static int mode = FAIL;
	/**
	 * Last accepted set, or null before any. Later sets must beat it by the rank at a
	 * check-specific index; Sickle by the rank of its four, Screw of its highest triple.
	 */
	private static int[] previous;
	/** Результат выбора */
	private static int result;
	/** Ставка раунда */
	private static int bet = FAIL;
	/** ЛимитФишекНаВыбор */
	private static int limit = FAIL;

	/**
	 * Определение выбранной комбинации
	 * @param set - набор карт
	 * @param bet - ставка раунда (в фишках)
	 */
	public static void evaluate(int[] set, int bet) {
		// пытаемся определить выбранную комбинацию
		result = ( ( set.length == 1 ) ) && ( ((mode <= 0) && (mode != FF)) || (mode == Q) ) ? (
			(previous == null) ? Q 
				: (previous[0] > 51 || set[0] > 51) && (set[0] > previous[0]) ? Q : 
					set[0] < 52 && previous[0] < 52 && (set[0] % 13 > previous[0] % 13) ? Q : FAIL 
		) : FAIL;
		// тоже самое, но на предметы пары и т.п.	
		if(result<0)result = ( ((set.length == 2) && (set[0]<=51) && (set[1]<=51))) && ((mode <= 0) || (mode == PQ)) ? ((set[0] % 13 == set[1] % 13) && ((previous == null) 
			|| ((previous != null) && (set[0] % 13 > previous[0] % 13))) ? PQ : FAIL) : FAIL;
		// проверка на Фишки, сдача
		if(result<0)result = ( (set.length == 2) ) && ( (set[0]==53) && (set[1]==52) )? FF : FAIL;
		// проверка на Тройные карты	
		if(result<0)result = ( (set.length == 3) ) && ( ((mode <= 0) || (mode == TQ)) )
			&& ((set[0]<=51) && (set[1]<=51) && (set[2]<=51)) ? (((set[0] % 13 == set[1] % 13) && (set[0] % 13 == set[2] % 13) 
			&& ((previous == null) || ((previous != null) && (set[0] % 13 > previous[0] % 13)))) ? TQ : FAIL) : FAIL;
		// проверка на Четверные карты
		if(result<0)result = ( (set.length == 4) ) && ( (mode != FF) ) && ((set[0]<=51) && (set[1]<=51) 
			&& (set[2]<=51) && (set[3]<=51)) ? (((set[0] % 13 == set[1] % 13) && (set[0] % 13 == set[2] % 13) 
			&& (set[0] % 13 == set[3] % 13) && ((previous == null) || ((previous != null) 
			&& ((mode != FQ) || ((mode == FQ) && (set[0] % 13 > previous[0] % 13)))))) ? FQ : FAIL) : FAIL;
		// проверка на тройку с картой или парой
		if(result<0)result = !( ((mode < 0) && (set.length != 4) && (set.length != 5)) || ((mode > 0) && (mode != Double2))
			|| ((mode == Double2) && (set.length != previous.length)) ) ? 
			((set.length == 4) && (((set[0] <= 51) && (set[0] % 13 == set[1] % 13) && (set[0] % 13 == set[2] % 13)) 
			|| ((set[1] <= 51) && (set[1] % 13 == set[2] % 13) && (set[1] % 13 == set[3] % 13))) && ((previous == null) 
			|| ((previous != null) && (set[1] % 13 > previous[1] % 13))) ? Double2 : ((set.length == 5 
			&& !hasJoker(set)) && (((set[0] % 13 == set[1] % 13) && (set[0] % 13 == set[2] % 13) 
			&& (set[3] % 13 == set[4] % 13)) || ((set[0] % 13 == set[1] % 13) && (set[2] % 13 == set[3] % 13) 
			&& (set[2] % 13 == set[4] % 13))) && ((previous == null) || ((previous != null) 
			&& (set[2] % 13 > previous[2] % 13))) ? Double2 : FAIL)) : FAIL;
		// проверка на Отцепить
		if(result<0)
		{
			// The label lets the checks below jump out with result left at FAIL.
			result = FAIL;
			err:
			if( (set.length >= 5) && ((previous == null) || (set.length == previous.length)) && ((mode <= 0) || (mode == Straight)) )
			{
				// Ranks must fall by exactly one per card, and rank 12 may not appear before the
				// last card; e.g. ranks 7,6,5,4,3 pass.
				for(int si=0; si<set.length-1; si++)
				if( (set[si] > 51) || (set[si+1] > 51) || (set[si] % 13 == 12) || (set[si] % 13 - 1 != set[si+1] % 13) )
				break err;

				// Passes only with no previous set or a higher top rank.
				result = ( (previous != null) && (set[0] % 13 <= previous[0] % 13) ) ? FAIL : Straight;
			}
		}
		//проверка на Отцепить дубли
		if(result<0)
		{
			result = FAIL;
			err:
			if( ((previous == null) || (set.length == previous.length)) && ((mode <= 0) || (mode == Straight2)) && 
				(set.length>=6) && (set.length % 2 == 0) )
			{
				// Pairs must fall by one rank per pair; e.g. ranks 5,5,4,4,3,3 pass.
				for(int si=0; si<set.length; si+=2)
				if(!( (set[si]<=51) && (set[si+1]<=51) && (set[si] % 13 != 12) && ((si == set.length-2) || (set[si] % 13 - 1 == set[si+2] % 13)) && (set[si] % 13 == set[si+1] % 13) ))
				break err;

				result = ( (previous != null) && (set[0] % 13 <= previous[0] % 13) ) ? FAIL : Straight2;
			}
		}
		//проверка на Отцепить тройные
		if(result<0)
		{
			result = FAIL;
			err:
			if( ((previous != null) || ((set.length >= 6) && (set.length % 3 == 0)))
				&& ((previous == null) || ((mode == Straight3) && (set.length == previous.length))) )
			{
				// Expected triple count; e.g. 9 cards give 3.
				int expected = set.length / 3;
				int triples = 0;
				for(int si=0;si<set.length;si++)
				{
					if((set[si] > 51) || (set[si] % 13 == 12)) break err;
					// Where a triple ends, the card three ahead must be one rank lower. For ranks
					// 5,5,5,4,4,4, triples reaches 2, which equals expected.
					if( ((si < set.length-1) && (set[si] % 13 != set[si+1] % 13)) || ((si < set.length-2) && (set[si] % 13 != set[si+2] % 13)) )
					{
						// переход к следующей тройке должен идти на одно значение ниже
						if( (si == set.length-3) || ((si < set.length-3) && (set[si] % 13 - 1 != set[si+3] % 13)) )
						break err;
					}
					else if(si < set.length-2) triples++;
				}

				result = (triples == expected) && ((previous == null) || ((previous != null) && (set[0] % 13 > previous[0] % 13))) ? Straight3 : FAIL;
			}
		}
		//проверка комбинации Screw из 4 дублей стоящих рядом
		if(result<0) result = evaluateCombination(set);
		//Проверка комбинации Sickle (Серпом)
		if(result<0)result = ( previous == null || previous.length == set.length ) && (((set.length == 6) || (set.length == 8)) 
			&& ((mode <= 0) || (mode == Sickle))) ? ( (set.length == 6) ? ( ( ((set[0] <= 51) && (set[0] % 13 == set[1] % 13) 
			&& (set[0] % 13 == set[2] % 13) && (set[0] % 13 == set[3] % 13)) 
			|| ((set[1] % 13 == set[2] % 13) 
			&& (set[1] % 13 == set[3] % 13) && (set[1] % 13 == set[4] % 13)) || ((set[2] % 13 == set[3] % 13) 
			&& (set[2] % 13 == set[4] % 13) && (set[2] % 13 == set[5] % 13)) ) 
			&& ((previous == null) || ((previous != null) && (Handlers.topOf(set, 4) > Handlers.topOf(previous, 4)))) 
			? Sickle : FAIL) : ( (((set[0] % 13 == set[1] % 13) && (set[0] % 13 == set[2] % 13) && (set[0] % 13 == set[3] % 13) && (set[4] % 13 == set[5] % 13) 
			&& (set[6] % 13 == set[7] % 13)) || ((set[0] % 13 == set[1] % 13) && (set[2] % 13 == set[3] % 13) && (set[2] % 13 == set[4] % 13) 
			&& (set[2] % 13 == set[5] % 13) && (set[6] % 13 == set[7] % 13)) || ((set[0] % 13 == set[1] % 13) 
			&& (set[2] % 13 == set[3] % 13) && (set[4] % 13 == set[5] % 13) && (set[4] % 13 == set[6] % 13) 
			&& (set[4] % 13 == set[7] % 13)) ) && ((previous == null) || ((previous != null) && 
			(Handlers.topOf(set, 4) > Handlers.topOf(previous, 4)))) ? Sickle : FAIL) ) : FAIL;	

		// Zero and FAIL are never stored. FF and FQ replace any current mode; other results set it
		// only when no mode is active. The array reference is kept, not copied.
		if(result > 0) 
		{
			if((mode <= 0) || ((result == FF) || (result == FQ))) mode = result;
			setPrevious(set);
			HandEvaluator.bet = bet;
		}
	}
	
	/**
	 * True if any value is above 51.
	 */
	private static boolean hasJoker(int[] set)
	{
		for(int i=0;i<set.length;i++)
		if(set[i]>51)return true;
		return false;
	}
	
	/**
	 * With no previous set, needs 8 or more cards and a length divisible by 4 or 5 (&& binds
	 * before ||). With a previous set, mode must already be Screw and the lengths must match.
	 */
	private static int evaluateCombination(int[] set)
	{
				if((previous == null) && ((set.length < 8) || (!(set.length % 4 == 0)) && !(set.length % 5 == 0)) 
				|| ((previous != null) && ((mode == Screw) &&
				(set.length != previous.length) || (mode != Screw)))
				) return FAIL;
				
				// Group count; e.g. 12 cards give 3, 15 give 3, and 20 give 5 because 20 is tried
				// as groups of 4 first.
				int i,depth = (set.length % 4 == 0) ? (set.length / 4) : (set.length / 5);
				int invar=0, var=0;
				// первый проход: разбор по группам из 4 карт
				if(set.length % 4 == 0)
				{
					i = 0;
					while(i < set.length)
					{
						if(i == (set.length-1)) {var++;break;}
						if(i < set.length-1)
						{
							// A pair of rank 12 stops the pass, leaving the counters short.
							if((set[i] % 13 == 12) && (set[i] % 13 == set[i+1] % 13)) break;
							if((set[i] % 13 == set[i+1] % 13) && ((i >= set.length-2) || (set[i] % 13 == set[i+2] % 13)) 
									&& ((i != set.length-2) || (set[i] % 13 >= 12) || (set[i] % 13 != set[i+1] % 13)))
							{
								if((i >= set.length-2) || (set[i] % 13 != set[i+2] % 13))
								{
									if(i == set.length-2) {var+=2;continue;}
									break;
								}
								if((i < set.length-3) && (set[i] % 13 == set[i+3] % 13) 
										&& (((invar == 0) && (i < set.length-4) && (set[i] % 13-1 == set[i+4] % 13)) || (invar+1 == depth)))
								{
									invar++;
									var++;
									i+=4;
									continue;
								}
								if((i < set.length-4) && ((i != set.length-5) || (set[i] % 13 == set[i+3] % 13)) 
										&& ((i >= set.length-5) || ((set[i] % 13-1 != set[i+4] % 13) 
										&& ((invar+1 != depth) || (set[i] % 13 == set[i+3] % 13)))))
								{
									if(i < set.length-2)
									{
										if(set[i] % 13 != set[i+2] % 13)
										{
											if((invar>0) && (invar<depth)) break;
											var+=2;
											i+=2;
										}
										else
										{
											if(i == set.length-3)
											{
												if(invar<depth) invar++;
												else var+=3;
											}
											else if((i < set.length-3) && (invar<depth) && (set[i] % 13-1 == set[i+4] % 13))
											{
												invar++;
											}
											i+=3;
										}
									}
								}
								else
								{
									if(invar<depth) invar++;
									else var+=3;
									i+=3;
									if(i == set.length-1) {var++;break;}
								}
							}
							else
							{
								if((invar>0) && (invar<depth)) break;
								var++;
								i++;
								if(i == set.length-1)
								{
									if(var<depth) var++;
									break;
								}
							}
						}
					}
				}
				
				// 20 cards divide by both 4 and 5. If the 4-card pass did not fill both counters,
				// they are reset and depth becomes 20 / 5 = 4 for the 5-card pass.
				if(set.length == 20)
				if((invar!=depth) || (var!=depth))
				{
					var=0;
					invar=0;
					depth=4;
				}
				
				// второй проход: разбор по группам из 5 карт
				if(set.length % 5 == 0)
				if((set.length < 20) ||
				 ((set.length == 20) && 
					((invar!=depth) || (var!=depth))))
				{
					// Each 5-card group must give one triple (invar) and one pair (var), and
					// triples must fall by one rank.
					i = 0;
					while(i < set.length)
					{
						if(i < set.length-1)
						{
							// разрыв!
							if(set[i] % 13 != set[i+1] % 13) break;
							if((i < set.length-2) && (set[i] % 13 == set[i+2] % 13))
							{
								if(invar>=depth)break;
								if((i < set.length-3) && (set[i] % 13 != set[i+3] % 13))
								{
									if( ((set[i] % 13-1 != set[i+3] % 13)) && (!(invar+1 == depth)) )break;
									invar++;
									i+=3;
									continue;
								}
								if(i == set.length-3) {invar++;break;}
								if((i < set.length-3) && (set[i] % 13 == set[i+3] % 13))
								break;
							}
							if( ((i < set.length-2) && ((set[i] % 13 != set[i+2] % 13))) || (i == set.length-2) )
							{
								if((invar>0) && (invar<depth)) break;
								var++;
								i+=2;
							}
						}
					}
				}
				// Prints the counters to standard output on every call.
				System.out.println(invar+" "+depth+" "+var+" "+depth);
				// Screw needs both counters equal to depth. It beats the previous set by the rank
				// of its highest triple.
				return (invar==depth) && ((var==depth)) && ((previous == null) || 
					((previous != null) && (Handlers.topOf(set, 3) > Handlers.topOf(previous, 3))))
						 ? Screw : FAIL;
	}
	
	/** @return предыдущий набор карт */
	public static int[] getPrevious() {
		return previous;
	}
	
	/** Сохранить набор карт как предыдущий */
	public synchronized static void setPrevious(int[] set) {
		// Stores the caller's array itself, so later changes to it alter future comparisons.
		previous = set;
	}
	
	/** @return текущий режим */
	public static int getMode() {
		return mode;
	}
	
	/** Задать текущий режим */
	public static void setMode(int m) {
		// A value of zero or below lets the next evaluate accept any combination kind.
		mode = m;
	}
	
	/** Задать ставку раунда */
	public static void setBet(int b) {
		bet = b;
	}	
	
	/** @return ставка раунда */
	public static int getBet() {
		return bet;
	}
	
	/** @return ЛимитФишекНаВыбор */
	public static int getLimit() {
		return limit;
	}
	
	/** Задать ЛимитФишекНаВыбор */
	public static void setLimit(int l) {
		limit = l;
	}
	
	/** @return результат выбора */
	public static int getResult() {
		return result;
	}
	
	
}
