Hay una taza en la mesa
Hay dos gatos
No hay leche
