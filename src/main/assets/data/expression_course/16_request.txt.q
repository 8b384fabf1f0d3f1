Puedo sentarme aquí
Puedo beber agua
Puedo ir al baño
