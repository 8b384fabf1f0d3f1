Hola
Buenos días
Estoy bien gracias
