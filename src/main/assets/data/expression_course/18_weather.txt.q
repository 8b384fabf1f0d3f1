Hace sol
Está lloviendo
Hace frío
