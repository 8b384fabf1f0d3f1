Sí me gustan
No no tengo
Sí soy yo
