Tengo diez años
Ella tiene ocho años
Mi abuelo tiene setenta años
