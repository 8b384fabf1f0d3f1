Puedo hablar inglés
Sé nadar
No puedo volar
