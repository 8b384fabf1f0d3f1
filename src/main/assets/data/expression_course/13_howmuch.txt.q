Cuesta un euro
Son dos euros
Es muy barato
