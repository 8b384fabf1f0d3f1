Adiós
Hasta mañana
Buenas noches
