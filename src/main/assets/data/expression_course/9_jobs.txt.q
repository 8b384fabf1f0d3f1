Él es bombero
Ella es doctora
Mi padre es profesor
